package app.ui;

// display-mode values for lap-average row
public enum AverageMode {
    /**
     * LapListView shows the av label for Average and the mx label for Maximum.
     */
    Average, Maximum;
}
