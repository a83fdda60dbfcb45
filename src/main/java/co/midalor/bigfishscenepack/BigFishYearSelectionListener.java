package co.midalor.bigfishscenepack;

/**
 * Told the year picked in the year picker scene.
 */
public interface BigFishYearSelectionListener {

    public void onYearSelected(int year);
}
