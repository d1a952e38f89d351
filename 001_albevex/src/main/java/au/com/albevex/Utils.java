package au.com.albevex;

public class Utils {

  /**
   * True for null, empty or whitespace-only input.
   */
  public static boolean isBlank(String blankOrNotString) {
    return blankOrNotString == null || blankOrNotString.isBlank();
  }
}
