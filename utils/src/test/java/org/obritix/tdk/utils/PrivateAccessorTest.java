/*
 * Tests PrivateAccessor against a small Parent and Child pair with only private members. Fields
 * and methods declared in the superclass must be reachable through a subclass instance, and among
 * overloads the one fitting the given arguments is called. An unknown field, or arguments no
 * method accepts, fail with an AssertionError.
 */
package org.obritix.tdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrivateAccessorTest {

  static class Parent {
    private String name = "parent";

    private String describe(String text, Integer number) {
      return text + " " + number;
    }
  }

  static class Child extends Parent {
    private String describe(String text) {
      return "text " + text;
    }

    private String describe(Integer number) {
      return "number " + number;
    }

    private int twice(int number) {
      return 2 * number;
    }
  }

  @Test
  public void readsAndWritesInheritedPrivateFields() {
    Child child = new Child();
    assertEquals("parent", PrivateAccessor.getPrivateFieldValue(child, "name"));
    PrivateAccessor.setPrivateFieldValue(child, "name", "changed");
    assertEquals("changed", PrivateAccessor.getPrivateFieldValue(child, "name"));
  }

  @Test
  public void callsThePrivateMethodThatTakesTheArguments() {
    // The overload follows the runtime argument types: 7 picks describe(Integer), "a" picks
    // describe(String), two arguments reach Parent's method. twice takes an int yet is called with
    // a boxed 21, giving 42, and a null argument still matches the two-argument method.
    assertEquals("number 7", PrivateAccessor.callPrivateMethod(new Child(), "describe", 7));
    assertEquals("text a", PrivateAccessor.callPrivateMethod(new Child(), "describe", "a"));
    assertEquals("a 7", PrivateAccessor.callPrivateMethod(new Child(), "describe", "a", 7));
    assertEquals(42, PrivateAccessor.callPrivateMethod(new Child(), "twice", 21));
    assertEquals("null 7", PrivateAccessor.callPrivateMethod(new Child(), "describe", null, 7));
  }

  @Test(expected = AssertionError.class)
  public void missingFieldFailsTheCaller() {
    PrivateAccessor.getPrivateFieldValue(new Child(), "missing");
  }

  @Test(expected = AssertionError.class)
  public void missingMethodFailsTheCaller() {
    // 1.5 is a Double, and no describe takes one, so the call fails with an AssertionError.
    PrivateAccessor.callPrivateMethod(new Child(), "describe", 1.5);
  }
}
