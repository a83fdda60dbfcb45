package co.midalor.bigfishscenepack;

/**
 * What the user gave at sign-up: newsletter choice and birth year, and whether the year passed the
 * age check.
 */
public class BigFishSignUpData {

    public boolean acceptedNewsletter;

    public String birthYear;

    public boolean passedCoppaCheck;
}
