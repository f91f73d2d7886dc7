package xrdm.externalsdk;

public final class R {
	private R() {}
}
