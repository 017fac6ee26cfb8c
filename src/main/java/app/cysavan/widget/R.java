package app.cysavan.widget;

public final class R {
  private R() {}
}
