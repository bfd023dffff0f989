/*
 * Stand-in for the Android support library's activity base class, which the app's activities
 * extend under this obfuscated name. The support library is served by no registry these machines
 * reach, so this plain subclass of Activity lets the app's code run; every member the activities
 * call is Activity's own.
 */
package android.support.v7.a;

public class f extends android.app.Activity {
}
