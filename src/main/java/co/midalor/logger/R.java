package co.midalor.logger;

public final class R {

    private R() {
    }
}
