package app.ui;

/**
 * Lists three map provider choices, one of them a test variant.
 */
public enum MapProvider {
    /**
     * Atlas
     */
    FenmenoAtlas,
    /**
     * Atlas(Test)
     */
    FenmenoAtlasTest,
    /**
     * TrainingPeaks
     */
    TrainingPeaks
}
