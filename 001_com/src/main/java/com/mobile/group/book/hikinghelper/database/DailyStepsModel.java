/*
 * Holds one day's step record: a date, a step goal, two series of 24 slot step counts (the _f and
 * _s fields), and figures derived from them, namely per-series totals, distance, heat, goal-based
 * targets for distance and heat, and integer progress percentages. Every derived figure is
 * computed inside a constructor from the slot counts plus the height and weight read through
 * Preferences and passed to AlgorithmSteps. The three computing constructors share that derivation
 * step for step: one fills the counts from a database Cursor row, one copies another model and
 * adds new steps to a single slot, and one copies another model unchanged. The setters only store
 * values, so derived fields go stale after a slot is changed directly, until the model is rebuilt
 * through a constructor.
 */
package com.mobile.group.book.hikinghelper.database;

import android.content.Context;
import android.database.Cursor;

import com.mobile.group.book.Preferences;

public class DailyStepsModel {
    private static final String TAG = "DailyStepsModel";

    /**
     * Day key copied as is from the "date" column or from a source model; no code here parses or
     * checks it.
     */
    private int date;
    /**
     * Daily step target, used as the divisor for f_progress, s_progress and goal_progress and
     * passed to AlgorithmSteps for the distance and heat targets; with a goal of 0 the floored
     * step totals divided by it give Infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    private int goal;

    /**
     * The _f slots are numbered 1 to 24 and match copy-constructor index values 1 to 24; their sum
     * becomes tolal_f, which is handed to AlgorithmSteps as fastSteps.
     */
    private int h1_f;//时段中步数
    private int h2_f;
    private int h3_f;
    private int h4_f;
    private int h5_f;
    private int h6_f;
    private int h7_f;
    private int h8_f;
    private int h9_f;
    private int h10_f;
    private int h11_f;
    private int h12_f;
    private int h13_f;
    private int h14_f;
    private int h15_f;
    private int h16_f;
    private int h17_f;
    private int h18_f;
    private int h19_f;
    private int h20_f;
    private int h21_f;
    private int h22_f;
    private int h23_f;
    private int h24_f;

    /**
     * The _s slots match copy-constructor index values 25 to 48, where index minus 24 gives the
     * slot number; their sum becomes tolal_s, which is handed to AlgorithmSteps as slowSteps.
     */
    private int h1_s;//时段中步数
    private int h2_s;
    private int h3_s;
    private int h4_s;
    private int h5_s;
    private int h6_s;
    private int h7_s;
    private int h8_s;
    private int h9_s;
    private int h10_s;
    private int h11_s;
    private int h12_s;
    private int h13_s;
    private int h14_s;
    private int h15_s;
    private int h16_s;
    private int h17_s;
    private int h18_s;
    private int h19_s;
    private int h20_s;
    private int h21_s;
    private int h22_s;
    private int h23_s;
    private int h24_s;

    /**
     * Both totals are set by the constructors to the int value of the summed slots and keep the
     * raw sum, including 0, while the progress calculations work on a local copy floored at 1.
     */
    private int tolal_f;//累计步数
    private int tolal_s;//累计步数
    /**
     * Distance and heat are 0 when both totals are 0 and otherwise at least 0.1, because the
     * constructors raise any smaller AlgorithmSteps result to 0.1.
     */
    private double kilometre;//公里数
    private double heat;//热量
    /**
     * Both targets come from AlgorithmSteps using only the goal and weight (heat) or height
     * (distance), so they do not depend on the slot counts.
     */
    private double tolal_heat;//目标热量
    private double tolal_kilometre;//目标公里数
    /**
     * Each progress field is an int percentage, truncated toward zero and floored at 1, with no
     * upper bound, so a day past its goal shows values above 100.
     */
    private int f_progress;//累计步数进度
    private int s_progress;//累计步数进度
    /**
     * km_progress compares kilometre with tolal_kilometre; heat_progress compares heat with
     * tolal_heat.
     */
    private int km_progress;
    private int heat_progress;
    /**
     * goal_progress divides the sum of both series, each floored at 1, by the single goal, so for
     * a positive goal it is at least as large as either f_progress or s_progress.
     */
    private int goal_progress;

    /**
     * Leaves every field at its default of 0; no derived figure is computed, so callers must fill
     * the fields themselves through the setters.
     */
    public DailyStepsModel() {
    }

    /**
     * Builds the model from the current row of a Cursor, which must already be positioned on a row
     * and expose every column read here under exactly these names. Height and weight are read from
     * Preferences with the given Context, so the derived figures reflect the values stored there
     * at construction time.
     */
    public DailyStepsModel(Context context, Cursor cursor) {
        // getColumnIndex returns -1 for a column name it does not know, so renaming a database
        // column must be mirrored in each string below.
        setDate(cursor.getInt(cursor.getColumnIndex("date")));
        setGoal(cursor.getInt(cursor.getColumnIndex("goal")));
        // All 48 slots are filled before any derived calculation starts, because the sums below
        // read every one of them.
        setH1_f(cursor.getInt(cursor.getColumnIndex("h1_f")));
        setH2_f(cursor.getInt(cursor.getColumnIndex("h2_f")));
        setH3_f(cursor.getInt(cursor.getColumnIndex("h3_f")));
        setH4_f(cursor.getInt(cursor.getColumnIndex("h4_f")));
        setH5_f(cursor.getInt(cursor.getColumnIndex("h5_f")));
        setH6_f(cursor.getInt(cursor.getColumnIndex("h6_f")));
        setH7_f(cursor.getInt(cursor.getColumnIndex("h7_f")));
        setH8_f(cursor.getInt(cursor.getColumnIndex("h8_f")));
        setH9_f(cursor.getInt(cursor.getColumnIndex("h9_f")));
        setH10_f(cursor.getInt(cursor.getColumnIndex("h10_f")));
        setH11_f(cursor.getInt(cursor.getColumnIndex("h11_f")));
        setH12_f(cursor.getInt(cursor.getColumnIndex("h12_f")));
        setH13_f(cursor.getInt(cursor.getColumnIndex("h13_f")));
        setH14_f(cursor.getInt(cursor.getColumnIndex("h14_f")));
        setH15_f(cursor.getInt(cursor.getColumnIndex("h15_f")));
        setH16_f(cursor.getInt(cursor.getColumnIndex("h16_f")));
        setH17_f(cursor.getInt(cursor.getColumnIndex("h17_f")));
        setH18_f(cursor.getInt(cursor.getColumnIndex("h18_f")));
        setH19_f(cursor.getInt(cursor.getColumnIndex("h19_f")));
        setH20_f(cursor.getInt(cursor.getColumnIndex("h20_f")));
        setH21_f(cursor.getInt(cursor.getColumnIndex("h21_f")));
        setH22_f(cursor.getInt(cursor.getColumnIndex("h22_f")));
        setH23_f(cursor.getInt(cursor.getColumnIndex("h23_f")));
        setH24_f(cursor.getInt(cursor.getColumnIndex("h24_f")));
        setH1_s(cursor.getInt(cursor.getColumnIndex("h1_s")));
        setH2_s(cursor.getInt(cursor.getColumnIndex("h2_s")));
        setH3_s(cursor.getInt(cursor.getColumnIndex("h3_s")));
        setH4_s(cursor.getInt(cursor.getColumnIndex("h4_s")));
        setH5_s(cursor.getInt(cursor.getColumnIndex("h5_s")));
        setH6_s(cursor.getInt(cursor.getColumnIndex("h6_s")));
        setH7_s(cursor.getInt(cursor.getColumnIndex("h7_s")));
        setH8_s(cursor.getInt(cursor.getColumnIndex("h8_s")));
        setH9_s(cursor.getInt(cursor.getColumnIndex("h9_s")));
        setH10_s(cursor.getInt(cursor.getColumnIndex("h10_s")));
        setH11_s(cursor.getInt(cursor.getColumnIndex("h11_s")));
        setH12_s(cursor.getInt(cursor.getColumnIndex("h12_s")));
        setH13_s(cursor.getInt(cursor.getColumnIndex("h13_s")));
        setH14_s(cursor.getInt(cursor.getColumnIndex("h14_s")));
        setH15_s(cursor.getInt(cursor.getColumnIndex("h15_s")));
        setH16_s(cursor.getInt(cursor.getColumnIndex("h16_s")));
        setH17_s(cursor.getInt(cursor.getColumnIndex("h17_s")));
        setH18_s(cursor.getInt(cursor.getColumnIndex("h18_s")));
        setH19_s(cursor.getInt(cursor.getColumnIndex("h19_s")));
        setH20_s(cursor.getInt(cursor.getColumnIndex("h20_s")));
        setH21_s(cursor.getInt(cursor.getColumnIndex("h21_s")));
        setH22_s(cursor.getInt(cursor.getColumnIndex("h22_s")));
        setH23_s(cursor.getInt(cursor.getColumnIndex("h23_s")));
        setH24_s(cursor.getInt(cursor.getColumnIndex("h24_s")));

        // The 24 getters return int, so the addition runs in int arithmetic and only the final sum
        // is widened to double; the double makes the later divisions by getGoal() produce
        // fractional ratios instead of integer division.
        double tolal_f = getH1_f() + getH2_f() + getH3_f() + getH4_f() +
                getH5_f() + getH6_f() + getH7_f() + getH8_f() +
                getH9_f() + getH10_f() + getH11_f() + getH12_f() +
                getH13_f() + getH14_f() + getH15_f() + getH16_f() +
                getH17_f() + getH18_f() + getH19_f() + getH20_f() +
                getH21_f() + getH22_f() + getH23_f() + getH24_f();
        // Stores the unfloored total; the local tolal_f is later raised to 1 for progress only,
        // and that change does not reach this field.
        setTolal_f((int) tolal_f);

        double tolal_s = getH1_s() + getH2_s() + getH3_s() + getH4_s() +
                getH5_s() + getH6_s() + getH7_s() + getH8_s() +
                getH9_s() + getH10_s() + getH11_s() + getH12_s() +
                getH13_s() + getH14_s() + getH15_s() + getH16_s() +
                getH17_s() + getH18_s() + getH19_s() + getH20_s() +
                getH21_s() + getH22_s() + getH23_s() + getH24_s();
        setTolal_s((int) tolal_s);

        // Exact comparison works here because both sums are whole numbers held exactly in a
        // double; with no steps at all the distance is 0d * 0.1, which is 0.0.
        if ((tolal_f + tolal_s) == 0) {
            setKilometre(0d * 0.1);
        } else {
            // A total of 0 or 1 is replaced by 1 before the call, so when only one series has
            // steps the other still contributes a single step; for example tolal_f 0 and tolal_s
            // 500 pass fastSteps 1 and slowSteps 500.
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            // Height is read from Preferences on every construction rather than kept in the model.
            double Kilometre = AlgorithmSteps.getKilometre(Preferences.getHeight(context), fastSteps, slowSteps);
            // Any day with at least one step shows a distance of at least 0.1, even if
            // AlgorithmSteps returns 0 or less for it.
            if (Kilometre <= 0.1) Kilometre = 0.1;
            setKilometre(Kilometre);
        }
        // Computed whatever the step totals are, so an empty day still gets a distance target.
        double tolal_kilometre = AlgorithmSteps.getTolalKilometre(Preferences.getHeight(context), getGoal());
        setTolal_kilometre(tolal_kilometre);

        // Same zero case and flooring as the distance above, but with weight from
        // Preferences.getKg instead of height.
        if ((tolal_f + tolal_s) == 0) {
            setHeat(0d);
        } else {
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            double Heat = AlgorithmSteps.getHeat(Preferences.getKg(context), fastSteps, slowSteps);
            if (Heat <= 0.1) Heat = 0.1;
            setHeat(Heat);
        }
        // The heat target depends only on weight and goal, mirroring the distance target.
        double tolal_heat = AlgorithmSteps.getTolalHeat(Preferences.getKg(context), getGoal());
        setTolal_heat(tolal_heat);

        // From here on the local totals are floored at 1, so progress is never computed from a
        // zero numerator; the stored totals keep their real values.
        if (tolal_f < 1) tolal_f = 1;
        // Example with goal 8000: tolal_f 2000 gives 2000 / 8000 * 100 = 25; tolal_f 50 gives
        // 0.625, which truncates to 0 and is then raised to 1 on the next line.
        int f_progress = (int) ((tolal_f / getGoal()) * 100);
        if (f_progress <= 1) f_progress = 1;
        setF_progress(f_progress);

        if (tolal_s < 1) tolal_s = 1;
        // Same calculation for the _s total; tolal_s 12000 against goal 8000 gives 150, since
        // nothing caps the result at 100.
        int s_progress = (int) ((tolal_s / getGoal()) * 100);
        if (s_progress <= 1) s_progress = 1;
        setS_progress(s_progress);

        // When distance and target are both 0 the division yields NaN, which the int cast turns
        // into 0 and the floor raises to 1; a positive distance over a target of 0 gives Infinity
        // and so Integer.MAX_VALUE.
        int km_progress = (int) ((getKilometre() / getTolal_kilometre()) * 100);
        if (km_progress <= 1) km_progress = 1;
        setKm_progress(km_progress);

        // Same pattern for heat; a positive heat over a heat target of 0 gives Infinity, and the
        // cast gives Integer.MAX_VALUE.
        int heat_progress = (int) ((getHeat() / getTolal_heat()) * 100);
        if (heat_progress <= 1) heat_progress = 1;
        setHeat_progress(heat_progress);


        if (tolal_f < 1) tolal_f = 1;
        if (tolal_s < 1) tolal_s = 1;
        // Uses the floored totals, so a series with no steps still adds 1: with goal 10000,
        // tolal_f 0 and tolal_s 6000 give (1 + 6000) / 10000 * 100 = 60.01, truncated to 60.
        int goal_progress = (int) (((tolal_f + tolal_s) / getGoal()) * 100);
        if (goal_progress <= 1) goal_progress = 1;
        setGoal_progress(goal_progress);

    }

    /**
     * Copies the date, goal and every slot count from the given model, adds NewSteps to the one
     * slot chosen by index, and recomputes all derived fields from the result with the current
     * Preferences. The source model is only read, never changed. NewSteps is added as given, so a
     * negative value lowers the slot.
     */
    public DailyStepsModel(Context context, DailyStepsModel DailyStepsModel, int NewSteps, int index) {
        // Inside these constructors the parameter named DailyStepsModel obscures the class name,
        // so each DailyStepsModel.getX() call reads the source instance; the source's totals,
        // distance, heat and progress are not copied but recomputed below.
        setDate(DailyStepsModel.getDate());
        setGoal(DailyStepsModel.getGoal());
        setH1_f(DailyStepsModel.getH1_f());
        setH2_f(DailyStepsModel.getH2_f());
        setH3_f(DailyStepsModel.getH3_f());
        setH4_f(DailyStepsModel.getH4_f());
        setH5_f(DailyStepsModel.getH5_f());
        setH6_f(DailyStepsModel.getH6_f());
        setH7_f(DailyStepsModel.getH7_f());
        setH8_f(DailyStepsModel.getH8_f());
        setH9_f(DailyStepsModel.getH9_f());
        setH10_f(DailyStepsModel.getH10_f());
        setH11_f(DailyStepsModel.getH11_f());
        setH12_f(DailyStepsModel.getH12_f());
        setH13_f(DailyStepsModel.getH13_f());
        setH14_f(DailyStepsModel.getH14_f());
        setH15_f(DailyStepsModel.getH15_f());
        setH16_f(DailyStepsModel.getH16_f());
        setH17_f(DailyStepsModel.getH17_f());
        setH18_f(DailyStepsModel.getH18_f());
        setH19_f(DailyStepsModel.getH19_f());
        setH20_f(DailyStepsModel.getH20_f());
        setH21_f(DailyStepsModel.getH21_f());
        setH22_f(DailyStepsModel.getH22_f());
        setH23_f(DailyStepsModel.getH23_f());
        setH24_f(DailyStepsModel.getH24_f());

        setH1_s(DailyStepsModel.getH1_s());
        setH2_s(DailyStepsModel.getH2_s());
        setH3_s(DailyStepsModel.getH3_s());
        setH4_s(DailyStepsModel.getH4_s());
        setH5_s(DailyStepsModel.getH5_s());
        setH6_s(DailyStepsModel.getH6_s());
        setH7_s(DailyStepsModel.getH7_s());
        setH8_s(DailyStepsModel.getH8_s());
        setH9_s(DailyStepsModel.getH9_s());
        setH10_s(DailyStepsModel.getH10_s());
        setH11_s(DailyStepsModel.getH11_s());
        setH12_s(DailyStepsModel.getH12_s());
        setH13_s(DailyStepsModel.getH13_s());
        setH14_s(DailyStepsModel.getH14_s());
        setH15_s(DailyStepsModel.getH15_s());
        setH16_s(DailyStepsModel.getH16_s());
        setH17_s(DailyStepsModel.getH17_s());
        setH18_s(DailyStepsModel.getH18_s());
        setH19_s(DailyStepsModel.getH19_s());
        setH20_s(DailyStepsModel.getH20_s());
        setH21_s(DailyStepsModel.getH21_s());
        setH22_s(DailyStepsModel.getH22_s());
        setH23_s(DailyStepsModel.getH23_s());
        setH24_s(DailyStepsModel.getH24_s());
        // Must run after the full copy above, because each case overwrites one copied slot with
        // the source value plus NewSteps; an index outside 1 to 48 matches no case and leaves a
        // plain copy, which is still recomputed below.
        switch (index) {
            case 1:
                // Example: index 1 with a source h1_f of 300 and NewSteps 40 stores 340 in h1_f.
                setH1_f(DailyStepsModel.getH1_f() + NewSteps);
                break;
            case 2:
                setH2_f(DailyStepsModel.getH2_f() + NewSteps);
                break;
            case 3:
                setH3_f(DailyStepsModel.getH3_f() + NewSteps);
                break;
            case 4:
                setH4_f(DailyStepsModel.getH4_f() + NewSteps);
                break;
            case 5:
                setH5_f(DailyStepsModel.getH5_f() + NewSteps);
                break;
            case 6:
                setH6_f(DailyStepsModel.getH6_f() + NewSteps);
                break;
            case 7:
                setH7_f(DailyStepsModel.getH7_f() + NewSteps);
                break;
            case 8:
                setH8_f(DailyStepsModel.getH8_f() + NewSteps);
                break;
            case 9:
                setH9_f(DailyStepsModel.getH9_f() + NewSteps);
                break;
            case 10:
                setH10_f(DailyStepsModel.getH10_f() + NewSteps);
                break;
            case 11:
                setH11_f(DailyStepsModel.getH11_f() + NewSteps);
                break;
            case 12:
                setH12_f(DailyStepsModel.getH12_f() + NewSteps);
                break;
            case 13:
                setH13_f(DailyStepsModel.getH13_f() + NewSteps);
                break;
            case 14:
                setH14_f(DailyStepsModel.getH14_f() + NewSteps);
                break;
            case 15:
                setH15_f(DailyStepsModel.getH15_f() + NewSteps);
                break;
            case 16:
                setH16_f(DailyStepsModel.getH16_f() + NewSteps);
                break;
            case 17:
                setH17_f(DailyStepsModel.getH17_f() + NewSteps);
                break;
            case 18:
                setH18_f(DailyStepsModel.getH18_f() + NewSteps);
                break;
            case 19:
                setH19_f(DailyStepsModel.getH19_f() + NewSteps);
                break;
            case 20:
                setH20_f(DailyStepsModel.getH20_f() + NewSteps);
                break;
            case 21:
                setH21_f(DailyStepsModel.getH21_f() + NewSteps);
                break;
            case 22:
                setH22_f(DailyStepsModel.getH22_f() + NewSteps);
                break;
            case 23:
                setH23_f(DailyStepsModel.getH23_f() + NewSteps);
                break;
            case 24:
                setH24_f(DailyStepsModel.getH24_f() + NewSteps);
                break;

            // Index values 25 to 48 address the _s slots, slot = index - 24; for instance index 30
            // updates h6_s.
            case 25:
                setH1_s(DailyStepsModel.getH1_s() + NewSteps);
                break;
            case 26:
                setH2_s(DailyStepsModel.getH2_s() + NewSteps);
                break;
            case 27:
                setH3_s(DailyStepsModel.getH3_s() + NewSteps);
                break;
            case 28:
                setH4_s(DailyStepsModel.getH4_s() + NewSteps);
                break;
            case 29:
                setH5_s(DailyStepsModel.getH5_s() + NewSteps);
                break;
            case 30:
                setH6_s(DailyStepsModel.getH6_s() + NewSteps);
                break;
            case 31:
                setH7_s(DailyStepsModel.getH7_s() + NewSteps);
                break;
            case 32:
                setH8_s(DailyStepsModel.getH8_s() + NewSteps);
                break;
            case 33:
                setH9_s(DailyStepsModel.getH9_s() + NewSteps);
                break;
            case 34:
                setH10_s(DailyStepsModel.getH10_s() + NewSteps);
                break;
            case 35:
                setH11_s(DailyStepsModel.getH11_s() + NewSteps);
                break;
            case 36:
                setH12_s(DailyStepsModel.getH12_s() + NewSteps);
                break;
            case 37:
                setH13_s(DailyStepsModel.getH13_s() + NewSteps);
                break;
            case 38:
                setH14_s(DailyStepsModel.getH14_s() + NewSteps);
                break;
            case 39:
                setH15_s(DailyStepsModel.getH15_s() + NewSteps);
                break;
            case 40:
                setH16_s(DailyStepsModel.getH16_s() + NewSteps);
                break;
            case 41:
                setH17_s(DailyStepsModel.getH17_s() + NewSteps);
                break;
            case 42:
                setH18_s(DailyStepsModel.getH18_s() + NewSteps);
                break;
            case 43:
                setH19_s(DailyStepsModel.getH19_s() + NewSteps);
                break;
            case 44:
                setH20_s(DailyStepsModel.getH20_s() + NewSteps);
                break;
            case 45:
                setH21_s(DailyStepsModel.getH21_s() + NewSteps);
                break;
            case 46:
                setH22_s(DailyStepsModel.getH22_s() + NewSteps);
                break;
            case 47:
                setH23_s(DailyStepsModel.getH23_s() + NewSteps);
                break;
            case 48:
                setH24_s(DailyStepsModel.getH24_s() + NewSteps);
                break;
        }
        // Totals are recalculated after the switch so they include NewSteps; the derivation from
        // here to the end repeats the Cursor constructor's steps exactly.
        double tolal_f = getH1_f() + getH2_f() + getH3_f() + getH4_f() +
                getH5_f() + getH6_f() + getH7_f() + getH8_f() +
                getH9_f() + getH10_f() + getH11_f() + getH12_f() +
                getH13_f() + getH14_f() + getH15_f() + getH16_f() +
                getH17_f() + getH18_f() + getH19_f() + getH20_f() +
                getH21_f() + getH22_f() + getH23_f() + getH24_f();
        setTolal_f((int) tolal_f);
        double tolal_s = getH1_s() + getH2_s() + getH3_s() + getH4_s() +
                getH5_s() + getH6_s() + getH7_s() + getH8_s() +
                getH9_s() + getH10_s() + getH11_s() + getH12_s() +
                getH13_s() + getH14_s() + getH15_s() + getH16_s() +
                getH17_s() + getH18_s() + getH19_s() + getH20_s() +
                getH21_s() + getH22_s() + getH23_s() + getH24_s();
        setTolal_s((int) tolal_s);
        // The zero-steps test uses the updated totals, so a positive NewSteps added to an empty
        // day moves distance and heat from 0 to at least 0.1.
        if ((tolal_f + tolal_s) == 0) {
            setKilometre(0d * 0.1);
        } else {
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            double Kilometre = AlgorithmSteps.getKilometre(Preferences.getHeight(context), fastSteps, slowSteps);
            if (Kilometre <= 0.1) Kilometre = 0.1;
            setKilometre(Kilometre);
        }
        double tolal_kilometre = AlgorithmSteps.getTolalKilometre(Preferences.getHeight(context), getGoal());
        setTolal_kilometre(tolal_kilometre);

        if ((tolal_f + tolal_s) == 0) {
            setHeat(0d);
        } else {
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            double Heat = AlgorithmSteps.getHeat(Preferences.getKg(context), fastSteps, slowSteps);
            if (Heat <= 0.1) Heat = 0.1;
            setHeat(Heat);
        }
        double tolal_heat = AlgorithmSteps.getTolalHeat(Preferences.getKg(context), getGoal());
        setTolal_heat(tolal_heat);

        // Progress reflects the slot change: if NewSteps 40 lifts tolal_f from 1960 to 2000 with
        // goal 8000, f_progress becomes 25.
        if (tolal_f < 1) tolal_f = 1;
        int f_progress = (int) ((tolal_f / getGoal()) * 100);
        if (f_progress <= 1) f_progress = 1;
        setF_progress(f_progress);

        if (tolal_s < 1) tolal_s = 1;
        int s_progress = (int) ((tolal_s / getGoal()) * 100);
        if (s_progress <= 1) s_progress = 1;
        setS_progress(s_progress);

        int km_progress = (int) ((getKilometre() / getTolal_kilometre()) * 100);
        if (km_progress <= 1) km_progress = 1;
        setKm_progress(km_progress);

        int heat_progress = (int) ((getHeat() / getTolal_heat()) * 100);
        if (heat_progress <= 1) heat_progress = 1;
        setHeat_progress(heat_progress);

        if (tolal_f < 1) tolal_f = 1;
        if (tolal_s < 1) tolal_s = 1;
        int goal_progress = (int) (((tolal_f + tolal_s) / getGoal()) * 100);
        if (goal_progress <= 1) goal_progress = 1;
        setGoal_progress(goal_progress);

    }

    /**
     * Copies only the date, goal and 48 slot counts from the given model and rebuilds every
     * derived field, so the result matches the source's counts but uses the height and weight in
     * Preferences at this moment; this also brings the derived fields back in line with the counts
     * after slots were changed through setters.
     */
    public DailyStepsModel(Context context, DailyStepsModel DailyStepsModel) {
        setDate(DailyStepsModel.getDate());
        setGoal(DailyStepsModel.getGoal());
        setH1_f(DailyStepsModel.getH1_f());
        setH2_f(DailyStepsModel.getH2_f());
        setH3_f(DailyStepsModel.getH3_f());
        setH4_f(DailyStepsModel.getH4_f());
        setH5_f(DailyStepsModel.getH5_f());
        setH6_f(DailyStepsModel.getH6_f());
        setH7_f(DailyStepsModel.getH7_f());
        setH8_f(DailyStepsModel.getH8_f());
        setH9_f(DailyStepsModel.getH9_f());
        setH10_f(DailyStepsModel.getH10_f());
        setH11_f(DailyStepsModel.getH11_f());
        setH12_f(DailyStepsModel.getH12_f());
        setH13_f(DailyStepsModel.getH13_f());
        setH14_f(DailyStepsModel.getH14_f());
        setH15_f(DailyStepsModel.getH15_f());
        setH16_f(DailyStepsModel.getH16_f());
        setH17_f(DailyStepsModel.getH17_f());
        setH18_f(DailyStepsModel.getH18_f());
        setH19_f(DailyStepsModel.getH19_f());
        setH20_f(DailyStepsModel.getH20_f());
        setH21_f(DailyStepsModel.getH21_f());
        setH22_f(DailyStepsModel.getH22_f());
        setH23_f(DailyStepsModel.getH23_f());
        setH24_f(DailyStepsModel.getH24_f());

        setH1_s(DailyStepsModel.getH1_s());
        setH2_s(DailyStepsModel.getH2_s());
        setH3_s(DailyStepsModel.getH3_s());
        setH4_s(DailyStepsModel.getH4_s());
        setH5_s(DailyStepsModel.getH5_s());
        setH6_s(DailyStepsModel.getH6_s());
        setH7_s(DailyStepsModel.getH7_s());
        setH8_s(DailyStepsModel.getH8_s());
        setH9_s(DailyStepsModel.getH9_s());
        setH10_s(DailyStepsModel.getH10_s());
        setH11_s(DailyStepsModel.getH11_s());
        setH12_s(DailyStepsModel.getH12_s());
        setH13_s(DailyStepsModel.getH13_s());
        setH14_s(DailyStepsModel.getH14_s());
        setH15_s(DailyStepsModel.getH15_s());
        setH16_s(DailyStepsModel.getH16_s());
        setH17_s(DailyStepsModel.getH17_s());
        setH18_s(DailyStepsModel.getH18_s());
        setH19_s(DailyStepsModel.getH19_s());
        setH20_s(DailyStepsModel.getH20_s());
        setH21_s(DailyStepsModel.getH21_s());
        setH22_s(DailyStepsModel.getH22_s());
        setH23_s(DailyStepsModel.getH23_s());
        setH24_s(DailyStepsModel.getH24_s());

        // Same int-then-widened summation as the other constructors; the source's stored totals
        // are ignored and recomputed here.
        double tolal_f = getH1_f() + getH2_f() + getH3_f() + getH4_f() +
                getH5_f() + getH6_f() + getH7_f() + getH8_f() +
                getH9_f() + getH10_f() + getH11_f() + getH12_f() +
                getH13_f() + getH14_f() + getH15_f() + getH16_f() +
                getH17_f() + getH18_f() + getH19_f() + getH20_f() +
                getH21_f() + getH22_f() + getH23_f() + getH24_f();
        setTolal_f((int) tolal_f);
        double tolal_s = getH1_s() + getH2_s() + getH3_s() + getH4_s() +
                getH5_s() + getH6_s() + getH7_s() + getH8_s() +
                getH9_s() + getH10_s() + getH11_s() + getH12_s() +
                getH13_s() + getH14_s() + getH15_s() + getH16_s() +
                getH17_s() + getH18_s() + getH19_s() + getH20_s() +
                getH21_s() + getH22_s() + getH23_s() + getH24_s();
        setTolal_s((int) tolal_s);
        // The zero-steps case, the flooring to 1 and the 0.1 minimum behave exactly as in the
        // Cursor constructor.
        if ((tolal_f + tolal_s) == 0) {
            setKilometre(0d * 0.1);
        } else {
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            double Kilometre = AlgorithmSteps.getKilometre(Preferences.getHeight(context), fastSteps, slowSteps);
            if (Kilometre <= 0.1) Kilometre = 0.1;
            setKilometre(Kilometre);
        }
        double tolal_kilometre = AlgorithmSteps.getTolalKilometre(Preferences.getHeight(context), getGoal());
        setTolal_kilometre(tolal_kilometre);

        if ((tolal_f + tolal_s) == 0) {
            setHeat(0d);
        } else {
            double fastSteps = 1d, slowSteps = 1d;
            if (tolal_f > 1) fastSteps = tolal_f;
            if (tolal_s > 1) slowSteps = tolal_s;
            double Heat = AlgorithmSteps.getHeat(Preferences.getKg(context), fastSteps, slowSteps);
            if (Heat <= 0.1) Heat = 0.1;
            setHeat(Heat);
        }
        double tolal_heat = AlgorithmSteps.getTolalHeat(Preferences.getKg(context), getGoal());
        setTolal_heat(tolal_heat);

        // Progress flooring and truncation match the other two constructors, so the same counts,
        // goal and preferences give the same percentages whichever constructor built the model.
        if (tolal_f < 1) tolal_f = 1;
        int f_progress = (int) ((tolal_f / getGoal()) * 100);
        if (f_progress <= 1) f_progress = 1;
        setF_progress(f_progress);

        if (tolal_s < 1) tolal_s = 1;
        int s_progress = (int) ((tolal_s / getGoal()) * 100);
        if (s_progress <= 1) s_progress = 1;
        setS_progress(s_progress);

        int km_progress = (int) ((getKilometre() / getTolal_kilometre()) * 100);
        if (km_progress <= 1) km_progress = 1;
        setKm_progress(km_progress);

        int heat_progress = (int) ((getHeat() / getTolal_heat()) * 100);
        if (heat_progress <= 1) heat_progress = 1;
        setHeat_progress(heat_progress);

        if (tolal_f < 1) tolal_f = 1;
        if (tolal_s < 1) tolal_s = 1;
        int goal_progress = (int) (((tolal_f + tolal_s) / getGoal()) * 100);
        if (goal_progress <= 1) goal_progress = 1;
        setGoal_progress(goal_progress);
    }

    public int getDate() {
        return date;
    }

    /**
     * Stores the date only; no other field is derived from it.
     */
    public void setDate(int date) {
        this.date = date;
    }

    public int getGoal() {
        return goal;
    }

    /**
     * Changing the goal afterwards does not recompute the progress fields or the distance and heat
     * targets; they keep the values derived from the goal at construction.
     */
    public void setGoal(int goal) {
        this.goal = goal;
    }

    public int getH1_f() {
        return h1_f;
    }

    /**
     * Stores the count only; tolal_f, distance, heat and the progress fields keep their old values
     * until the model is rebuilt, for example through the copying constructor that recomputes from
     * the counts.
     */
    public void setH1_f(int h1_f) {
        this.h1_f = h1_f;
    }

    public int getH2_f() {
        return h2_f;
    }

    public void setH2_f(int h2_f) {
        this.h2_f = h2_f;
    }

    public int getH3_f() {
        return h3_f;
    }

    public void setH3_f(int h3_f) {
        this.h3_f = h3_f;
    }

    public int getH4_f() {
        return h4_f;
    }

    public void setH4_f(int h4_f) {
        this.h4_f = h4_f;
    }

    public int getH5_f() {
        return h5_f;
    }

    public void setH5_f(int h5_f) {
        this.h5_f = h5_f;
    }

    public int getH6_f() {
        return h6_f;
    }

    public void setH6_f(int h6_f) {
        this.h6_f = h6_f;
    }

    public int getH7_f() {
        return h7_f;
    }

    public void setH7_f(int h7_f) {
        this.h7_f = h7_f;
    }

    public int getH8_f() {
        return h8_f;
    }

    public void setH8_f(int h8_f) {
        this.h8_f = h8_f;
    }

    public int getH9_f() {
        return h9_f;
    }

    public void setH9_f(int h9_f) {
        this.h9_f = h9_f;
    }

    public int getH10_f() {
        return h10_f;
    }

    public void setH10_f(int h10_f) {
        this.h10_f = h10_f;
    }

    public int getH11_f() {
        return h11_f;
    }

    public void setH11_f(int h11_f) {
        this.h11_f = h11_f;
    }

    public int getH12_f() {
        return h12_f;
    }

    public void setH12_f(int h12_f) {
        this.h12_f = h12_f;
    }

    public int getH13_f() {
        return h13_f;
    }

    public void setH13_f(int h13_f) {
        this.h13_f = h13_f;
    }

    public int getH14_f() {
        return h14_f;
    }

    public void setH14_f(int h14_f) {
        this.h14_f = h14_f;
    }

    public int getH15_f() {
        return h15_f;
    }

    public void setH15_f(int h15_f) {
        this.h15_f = h15_f;
    }

    public int getH16_f() {
        return h16_f;
    }

    public void setH16_f(int h16_f) {
        this.h16_f = h16_f;
    }

    public int getH17_f() {
        return h17_f;
    }

    public void setH17_f(int h17_f) {
        this.h17_f = h17_f;
    }

    public int getH18_f() {
        return h18_f;
    }

    public void setH18_f(int h18_f) {
        this.h18_f = h18_f;
    }

    public int getH19_f() {
        return h19_f;
    }

    public void setH19_f(int h19_f) {
        this.h19_f = h19_f;
    }

    public int getH20_f() {
        return h20_f;
    }

    public void setH20_f(int h20_f) {
        this.h20_f = h20_f;
    }

    public int getH21_f() {
        return h21_f;
    }

    public void setH21_f(int h21_f) {
        this.h21_f = h21_f;
    }

    public int getH22_f() {
        return h22_f;
    }

    public void setH22_f(int h22_f) {
        this.h22_f = h22_f;
    }

    public int getH23_f() {
        return h23_f;
    }

    public void setH23_f(int h23_f) {
        this.h23_f = h23_f;
    }

    public int getH24_f() {
        return h24_f;
    }

    public void setH24_f(int h24_f) {
        this.h24_f = h24_f;
    }

    public int getH1_s() {
        return h1_s;
    }

    /**
     * As with the _f setters, this leaves tolal_s and every figure derived from it unchanged.
     */
    public void setH1_s(int h1_s) {
        this.h1_s = h1_s;
    }

    public int getH2_s() {
        return h2_s;
    }

    public void setH2_s(int h2_s) {
        this.h2_s = h2_s;
    }

    public int getH3_s() {
        return h3_s;
    }

    public void setH3_s(int h3_s) {
        this.h3_s = h3_s;
    }

    public int getH4_s() {
        return h4_s;
    }

    public void setH4_s(int h4_s) {
        this.h4_s = h4_s;
    }

    public int getH5_s() {
        return h5_s;
    }

    public void setH5_s(int h5_s) {
        this.h5_s = h5_s;
    }

    public int getH6_s() {
        return h6_s;
    }

    public void setH6_s(int h6_s) {
        this.h6_s = h6_s;
    }

    public int getH7_s() {
        return h7_s;
    }

    public void setH7_s(int h7_s) {
        this.h7_s = h7_s;
    }

    public int getH8_s() {
        return h8_s;
    }

    public void setH8_s(int h8_s) {
        this.h8_s = h8_s;
    }

    public int getH9_s() {
        return h9_s;
    }

    public void setH9_s(int h9_s) {
        this.h9_s = h9_s;
    }

    public int getH10_s() {
        return h10_s;
    }

    public void setH10_s(int h10_s) {
        this.h10_s = h10_s;
    }

    public int getH11_s() {
        return h11_s;
    }

    public void setH11_s(int h11_s) {
        this.h11_s = h11_s;
    }

    public int getH12_s() {
        return h12_s;
    }

    public void setH12_s(int h12_s) {
        this.h12_s = h12_s;
    }

    public int getH13_s() {
        return h13_s;
    }

    public void setH13_s(int h13_s) {
        this.h13_s = h13_s;
    }

    public int getH14_s() {
        return h14_s;
    }

    public void setH14_s(int h14_s) {
        this.h14_s = h14_s;
    }

    public int getH15_s() {
        return h15_s;
    }

    public void setH15_s(int h15_s) {
        this.h15_s = h15_s;
    }

    public int getH16_s() {
        return h16_s;
    }

    public void setH16_s(int h16_s) {
        this.h16_s = h16_s;
    }

    public int getH17_s() {
        return h17_s;
    }

    public void setH17_s(int h17_s) {
        this.h17_s = h17_s;
    }

    public int getH18_s() {
        return h18_s;
    }

    public void setH18_s(int h18_s) {
        this.h18_s = h18_s;
    }

    public int getH19_s() {
        return h19_s;
    }

    public void setH19_s(int h19_s) {
        this.h19_s = h19_s;
    }

    public int getH20_s() {
        return h20_s;
    }

    public void setH20_s(int h20_s) {
        this.h20_s = h20_s;
    }

    public int getH21_s() {
        return h21_s;
    }

    public void setH21_s(int h21_s) {
        this.h21_s = h21_s;
    }

    public int getH22_s() {
        return h22_s;
    }

    public void setH22_s(int h22_s) {
        this.h22_s = h22_s;
    }

    public int getH23_s() {
        return h23_s;
    }

    public void setH23_s(int h23_s) {
        this.h23_s = h23_s;
    }

    public int getH24_s() {
        return h24_s;
    }

    public void setH24_s(int h24_s) {
        this.h24_s = h24_s;
    }

    public int getTolal_f() {
        return tolal_f;
    }

    /**
     * Overwrites the stored total without touching the slots, so it can disagree with the sum of
     * h1_f to h24_f until a constructor recomputes it.
     */
    public void setTolal_f(int tolal_f) {
        this.tolal_f = tolal_f;
    }

    public int getTolal_s() {
        return tolal_s;
    }

    public void setTolal_s(int tolal_s) {
        this.tolal_s = tolal_s;
    }

    public double getKilometre() {
        return kilometre;
    }

    /**
     * Stores the value as given; the zero rule and the 0.1 minimum apply only when a constructor
     * computes it.
     */
    public void setKilometre(double kilometre) {
        this.kilometre = kilometre;
    }

    public double getHeat() {
        return heat;
    }

    public void setHeat(double heat) {
        this.heat = heat;
    }

    public double getTolal_heat() {
        return tolal_heat;
    }

    /**
     * The target is stored as given; heat_progress is not recomputed from it.
     */
    public void setTolal_heat(double tolal_heat) {
        this.tolal_heat = tolal_heat;
    }

    public double getTolal_kilometre() {
        return tolal_kilometre;
    }

    /**
     * Same for the distance target: km_progress keeps its old value.
     */
    public void setTolal_kilometre(double tolal_kilometre) {
        this.tolal_kilometre = tolal_kilometre;
    }

    public int getF_progress() {
        return f_progress;
    }

    /**
     * Stores any int, bypassing the floor of 1 that the constructors apply.
     */
    public void setF_progress(int f_progress) {
        this.f_progress = f_progress;
    }

    public int getS_progress() {
        return s_progress;
    }

    public void setS_progress(int s_progress) {
        this.s_progress = s_progress;
    }

    public int getKm_progress() {
        return km_progress;
    }

    public void setKm_progress(int km_progress) {
        this.km_progress = km_progress;
    }

    public int getHeat_progress() {
        return heat_progress;
    }

    public void setHeat_progress(int heat_progress) {
        this.heat_progress = heat_progress;
    }

    /**
     * Combined percentage of both series against the one goal, computed only by the constructors.
     */
    public int getGoal_progress() {
        return goal_progress;
    }

    public void setGoal_progress(int goal_progress) {
        this.goal_progress = goal_progress;
    }
}
