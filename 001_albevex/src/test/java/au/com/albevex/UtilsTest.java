/*
 * Pins Utils.isBlank as true for null, empty or whitespace-only input (tabs and newlines included)
 * and false once a letter appears.
 */
package au.com.albevex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void isBlankIsTrueOnlyForNullEmptyOrWhitespace() {
    assertTrue(Utils.isBlank(null));
    assertTrue(Utils.isBlank(""));
    assertTrue(Utils.isBlank(" \t\n"));
    assertFalse(Utils.isBlank(" a "));
  }
}
