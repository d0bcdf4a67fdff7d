/*
 * Shows attendance counts and survey breakdowns for a klass, a student within a klass, or a
 * student. Each setter stores its data and calls reloadUI. reloadUI rebuilds the list of survey
 * pages from the klass information (likes, dislikes, strengths, weaknesses) and renders the page
 * at currentIndex. The previous and next arrows step through those pages. Attendance comes from
 * the student if set, otherwise from the klass student, otherwise from the klass. reloadUI does
 * nothing until onViewCreated has found the views, and onViewCreated calls it at the end, so data
 * set earlier is still shown.
 */
package co.velvovex.klassroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassInformation;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StatsFragment extends Fragment {
    ImageView imgPrevSurvey, imgNextSurvey, imgIcon;
    TextView txtStatsTitle;
    LinearLayout surveyLinearLayout;
    LinearLayout horizontalChart, surveyLayout, questionsLayout, emptyLayout, absenseLayout, delayLayout;
    TextView txtAbsenceCount, txtDelayCount, txtEmptyDescription;
    KRTitleTextView txtEmptyTitle;
    /**
     * Survey pages, rebuilt from scratch on every reloadUI. currentIndex is not reset when they
     * are rebuilt. If the new list is shorter, updateSurveyView hides the survey instead of
     * indexing past the end.
     */
    ArrayList<Stats> stats;
    int currentIndex = 0;

    KRKlass klass;
    KRKlassStudent klassStudent;
    KRStudent student;

    /**
     * setHideSurvey does not redraw, so a change takes effect at the next reloadUI. Setting it
     * before the view is created applies it to the first render.
     */
    boolean hideSurvey = false;

    boolean questions = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_klass_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        surveyLinearLayout = view.findViewById(R.id.surveyLinearLayout);
        imgPrevSurvey = view.findViewById(R.id.imgPrevSurvey);
        imgNextSurvey = view.findViewById(R.id.imgNextSurvey);
        txtStatsTitle = view.findViewById(R.id.txtStatsTitle);
        imgIcon = view.findViewById(R.id.imgIcon);
        txtAbsenceCount = view.findViewById(R.id.txtAbsenseCount);
        txtDelayCount = view.findViewById(R.id.txtDelayCount);
        horizontalChart = view.findViewById(R.id.horizontalChart);
        surveyLayout = view.findViewById(R.id.surveyLayout);
        questionsLayout = view.findViewById(R.id.questionsLayout);
        txtEmptyTitle = view.findViewById(R.id.txtEmptyTitle);
        txtEmptyDescription = view.findViewById(R.id.txtEmptyDescription);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        absenseLayout = view.findViewById(R.id.absenseLayout);
        delayLayout = view.findViewById(R.id.delayLayout);

        txtEmptyTitle.setText(R.string.no_activity_noted);

        // The empty-state text names the klass student only if one is already set when the view is
        // created. reloadUI never rewrites this text.
        if(klassStudent!=null){
            txtEmptyDescription.setText(getString(R.string.str_label_good_student, klassStudent.getFirstName()));
        }
        else{
            txtEmptyDescription.setText(R.string.congratulations_good_student);
        }

        // Hidden until reloadUI decides from the attendance counts whether to show it.
        emptyLayout.setVisibility(View.GONE);
        imgPrevSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first page.
                if (currentIndex > 0) {
                    currentIndex--;
                    updateSurveyView();
                }
            }
        });
        imgNextSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last page. With no pages, size() - 1 is -1, so the index never
                // moves.
                if (currentIndex < stats.size() -1) {
                    currentIndex++;
                    updateSurveyView();
                }
            }
        });
        reloadUI();

    }

    /**
     * Clears the rows and the bar chart, then adds one row and one colored bar segment for each
     * item on the current page. Each segment has zero width and a weight equal to its percent, so
     * the chart's width is shared in proportion. For example, items at 50 and 25 get 50/75 and
     * 25/75 of the width.
     */
    private void updateSurveyView() {
        if (!hideSurvey) {
            surveyLinearLayout.removeAllViews();
            horizontalChart.removeAllViews();

            // An index past the end, as with no pages at all, hides the whole survey section.
            if (currentIndex < stats.size()) {
                surveyLayout.setVisibility(View.VISIBLE);
                for (SurveyItem surveyItem : stats.get(currentIndex).items) {
                    View view = getLayoutInflater().inflate(R.layout.row_survey_item, null);
                    TextView txtTitle = view.findViewById(R.id.txtTitle);
                    TextView txtSubtitle = view.findViewById(R.id.txtSubtitle);
                    TextView txtPercent = view.findViewById(R.id.txtPercent);
                    FrameLayout viewBadge = view.findViewById(R.id.viewBadge);

                    txtTitle.setText(surveyItem.title);
                    txtSubtitle.setText(surveyItem.subTitle);
                    // intValue truncates, so 33.33 shows as "33%".
                    txtPercent.setText(Integer.toString(surveyItem.percent.intValue()) + "%");
                    // statusColor is a color resource id, and it tints the percent text, the row
                    // badge and the bar segment alike.
                    txtPercent.setTextColor(getResources().getColor(surveyItem.statusColor));
                    viewBadge.setBackgroundColor(getResources().getColor(surveyItem.statusColor));

                    surveyLinearLayout.addView(view);

                    View colorView = new View(getContext());
                    colorView.setBackgroundColor(getResources().getColor(surveyItem.statusColor));
                    // The 1.0f weight given here is replaced by the item's percent just below.
                    LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    viewLayoutParams.weight = surveyItem.percent.floatValue();

                    colorView.setBackgroundColor(getResources().getColor(surveyItem.statusColor));
                    colorView.setLayoutParams(viewLayoutParams);

                    horizontalChart.addView(colorView);

                }
                txtStatsTitle.setText(stats.get(currentIndex).title);
                imgIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), stats.get(currentIndex).icon));
            }
            else {
                surveyLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adds one page for each non-empty map, always in the order likes, dislikes, strengths,
     * weaknesses. Each key becomes one item: the capitalized key, "count/total", count / total *
     * 100, and a color cycling through the four below by position. Items follow the map's own key
     * order. With no klass, no pages are added.
     */
    private void setupStats(){
        if(klass!=null) {
            KRKlassInformation informations = klass.getInformation();
            int[] colors = new int[]{
                    R.color.krPurple,
                    R.color.krRed,
                    R.color.krYellow,
                    R.color.krTurquoise,
            };
            if (informations.getLikes().size() > 0) {
                ArrayList<SurveyItem> items = new ArrayList<>();
                int count = 0;
                for (String key : informations.getLikes().keySet()) {
                    // The count is converted to a double before dividing, so with count 3 and
                    // total 12 the result is 25.0, not integer 0. That item reads "3/12", and as
                    // the first key it is purple.
                    items.add(new SurveyItem(StringUtils.capitalize(key),
                            String.valueOf(informations.getLikes().get(key))+"/"+informations.getTotal(),
                            Double.valueOf((Double.valueOf(informations.getLikes().get(key)) / informations.getTotal()) * 100), android.R.color.transparent, colors[count%4]));
                    count++;
                }
                stats.add(

                        new Stats(
                                getString(R.string.like),
                                items,
                                R.drawable.icon_like
                        )

                );
            }

            if (informations.getDislike().size() > 0) {
                ArrayList<SurveyItem> items = new ArrayList<>();
                int count = 0;
                for (String key : informations.getDislike().keySet()) {
                    items.add(new SurveyItem(StringUtils.capitalize(key),
                            String.valueOf(informations.getDislike().get(key))+"/"+informations.getTotal(),
                            Double.valueOf((Double.valueOf(informations.getDislike().get(key)) / informations.getTotal()) * 100), android.R.color.transparent, colors[count%4]));
                    count++;
                }
                stats.add(

                        new Stats(
                                getString(R.string.dislike),
                                items,
                                R.drawable.icon_dislike
                        )

                );
            }

            if (informations.getStrength().size() > 0) {
                ArrayList<SurveyItem> items = new ArrayList<>();
                int count = 0;
                for (String key : informations.getStrength().keySet()) {
                    items.add(new SurveyItem(StringUtils.capitalize(key),
                            String.valueOf(informations.getStrength().get(key))+"/"+informations.getTotal(),
                            Double.valueOf((Double.valueOf(informations.getStrength().get(key)) / informations.getTotal()) * 100), android.R.color.transparent, colors[count%4]));
                    count++;
                }
                stats.add(

                        new Stats(
                                getString(R.string.strenght_talent),
                                items,
                                R.drawable.icon_talent
                        )

                );
            }

            if (informations.getWeakness().size() > 0) {
                ArrayList<SurveyItem> items = new ArrayList<>();
                int count = 0;
                for (String key : informations.getWeakness().keySet()) {
                    items.add(new SurveyItem(StringUtils.capitalize(key),
                            String.valueOf(informations.getWeakness().get(key))+"/"+informations.getTotal(),
                            Double.valueOf((Double.valueOf(informations.getWeakness().get(key)) / informations.getTotal()) * 100), android.R.color.transparent, colors[count%4]));
                    count++;
                }
                stats.add(

                        new Stats(
                                getString(R.string.weakess),
                                items,
                                R.drawable.icon_weakness
                        )

                );
            }

        }

    }
    public void reloadUI() {
        if (surveyLinearLayout != null) {
            // A fresh list, so repeated reloads do not stack duplicate pages.
            stats = new ArrayList<>();
            setupStats();

            // When hidden, pages are still built but never drawn.
            if (hideSurvey) {
                surveyLayout.setVisibility(View.GONE);
            }
            else {
                updateSurveyView();
            }

            if (student != null) {
                txtAbsenceCount.setText(String.valueOf(student.getAbsences()));
                txtDelayCount.setText(String.valueOf(student.getDelays()));
                // A student with zero absences and zero delays sees the empty message in place of
                // both counters.
                if (student.getAbsences() == 0 && student.getDelays() == 0) {
                    delayLayout.setVisibility(View.GONE);
                    absenseLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                else {
                    delayLayout.setVisibility(View.VISIBLE);
                    absenseLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
            } else if (klassStudent != null) {
                txtAbsenceCount.setText(String.valueOf(klassStudent.getAbsences()));
                txtDelayCount.setText(String.valueOf(klassStudent.getDelays()));
                if (klassStudent.getAbsences() == 0 && klassStudent.getDelays() == 0) {
                    delayLayout.setVisibility(View.GONE);
                    absenseLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                else {
                    delayLayout.setVisibility(View.VISIBLE);
                    absenseLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
            } else if (klass != null) {
                txtAbsenceCount.setText(String.valueOf(klass.getAbsences()));
                txtDelayCount.setText(String.valueOf(klass.getDelays()));

                emptyLayout.setVisibility(View.GONE);
            }

        }
    }

    public void setKlass(KRKlass klass) {
        this.klass = klass;
        reloadUI();
    }

    /**
     * The klass feeds the survey pages, while the klass student feeds the counts, unless a student
     * has also been set.
     */
    public void setKlassStudent(KRKlass klass, KRKlassStudent klassStudent) {
        this.klassStudent = klassStudent;
        this.klass = klass;
        reloadUI();
    }

    /**
     * This does not clear klassStudent, but the student takes priority for the counts in reloadUI.
     */
    public void setStudent(KRStudent student) {
        this.student = student;
        reloadUI();
    }

    public void setHideSurvey(boolean hideSurvey) {
        this.hideSurvey = hideSurvey;
    }

    /**
     * One survey answer. percent is on a 0 to 100 scale, and the color argument is stored as
     * statusColor, a color resource id.
     */
    class SurveyItem {
        String title, subTitle;
        Double percent;
        int backgroundColor;
        int statusColor;

        public SurveyItem(String title, String subTitle, Double percent, int backgroundColor, int color) {
            this.title = title;
            this.subTitle = subTitle;
            this.percent = percent;
            this.backgroundColor = backgroundColor;
            this.statusColor = color;
        }
    }

    /**
     * One survey page: its title, its items and the resource id of its icon drawable.
     */
    class Stats {
        String title;
        ArrayList<SurveyItem> items;
        int icon;

        public Stats(String title, ArrayList<SurveyItem> items, int icon) {
            this.title = title;
            this.items = items;
            this.icon = icon;
        }
    }

}
