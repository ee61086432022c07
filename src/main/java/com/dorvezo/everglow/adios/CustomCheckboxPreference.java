/*
 * A checkbox preference whose title can wrap over several lines instead of being cut to one; the
 * constructors only pass through to the base class.
 */
package com.dorvezo.everglow.adios;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(final Context context) {
		super(context);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
                                    final int defStyleAttr, final int
									defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Looked up by the platform title id after the base binding; the null check skips layouts
		// that have no such view.
		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}

}
