/*
 * Rebuilds the statistics panel each time a game is picked in the spinner: it empties the scroll
 * view, inflates a fresh layout, and fills it from the selected manager's nested map of category
 * to name-value pairs, one list per non-empty category, then puts that layout back as the scroll
 * view's only child.
 */
package org.alrerio.solitaire;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class StatisticsSpinnerListener implements AdapterView.OnItemSelectedListener {
  final SolitaireActivity activity;
  final ScrollView scrollView;
  final LayoutInflater inflater;
  final TreeMap managers;

  StatisticsSpinnerListener(
      SolitaireActivity activity,
      ScrollView scrollView,
      LayoutInflater inflater,
      TreeMap managers) {
    this.activity = activity;
    this.scrollView = scrollView;
    this.inflater = inflater;
    this.managers = managers;
  }

  @Override
  public void onItemSelected(AdapterView parent, View view, int position,
      long id) {
    // A ScrollView accepts a single direct child, so the old content must be removed before the
    // new layout is added.
    scrollView.removeAllViews();
    LinearLayout linearLayout =
        (LinearLayout) inflater.inflate(R.layout.statistics_dialog_content,
            null /* root */);
    String actualGameName = (String) parent.getSelectedItem();
    Map
        statisticsMap =
        ((CardGame.Manager) managers.get(actualGameName)).getAllStatistics(activity);
    Iterator si = statisticsMap.entrySet().iterator();
    while (si.hasNext()) {
      Map.Entry categoryEntry = (Map.Entry) si.next();
      Map
          categoryMap =
          (Map) statisticsMap.get(categoryEntry.getKey());
      // Skip categories without any statistics.
      if (categoryMap == null || categoryMap.isEmpty()) {
        continue;
      }
      // Counts all categories, empty ones too, so two categories where one is empty still show a
      // header for the other.
      if (statisticsMap.size() > 1) {
        // Category headers are only shown when there are several categories.
        View headerView = inflater.inflate(R.layout.statistics_category,
            null /* root */);
        ((TextView) headerView)
            .setText((CharSequence) categoryEntry.getKey());
        linearLayout.addView(headerView);
      }
      LinearLayout
          statsList =
          (LinearLayout) inflater.inflate(R.layout.statistics_list,
              null /* root */);
      // Draws dividers only between rows, not before the first or after the last.
      statsList.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      Iterator categoryIterator = categoryMap.entrySet().iterator();
      while (categoryIterator.hasNext()) {
        Map.Entry entry = (Map.Entry) categoryIterator.next();
        // Each row shows the statistic's name in text1 and its value in text2; both must be
        // CharSequences or the casts fail.
        View itemView = inflater.inflate(R.layout.statistics_list_item,
            null /* root */);
        ((TextView) itemView.findViewById(android.R.id.text1))
            .setText((CharSequence) entry.getKey());
        ((TextView) itemView.findViewById(android.R.id.text2))
            .setText((CharSequence) entry.getValue());
        statsList.addView(itemView);
      }
      linearLayout.addView(statsList);
    }
    scrollView.addView(linearLayout);
  }

  @Override
  public void onNothingSelected(AdapterView parent) {
  }
}
