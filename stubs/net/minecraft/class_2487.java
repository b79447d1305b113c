// Stand-in for Minecraft's NBT compound (intermediary class_2487): typed values kept by key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void method_10569(String key, int value) {
    values.put(key, value);
  }

  public void method_10582(String key, String value) {
    values.put(key, value);
  }

  public void method_10556(String key, boolean value) {
    values.put(key, (byte) (value ? 1 : 0));
  }

  public void method_10566(String key, class_2487 value) {
    values.put(key, value);
  }

  public void method_10566(String key, class_2499 value) {
    values.put(key, value);
  }

  public int method_10550(String key) {
    // Only an Integer is read here, unlike Minecraft's compound, which reads any numeric tag as an
    // int.
    return values.get(key) instanceof Integer value ? value : 0;
  }

  public String method_10558(String key) {
    return values.get(key) instanceof String value ? value : "";
  }

  public boolean method_10577(String key) {
    return values.get(key) instanceof Byte value && value != 0;
  }

  public class_2487 method_10562(String key) {
    return values.get(key) instanceof class_2487 value ? value : new class_2487();
  }

  /** Lists here hold compounds (type 10) alone. */
  public class_2499 method_10554(String key, int type) {
    return type == 10 && values.get(key) instanceof class_2499 value ? value : new class_2499();
  }

  /** Type ids: 1 byte, 3 int, 8 string, 9 list, 10 compound. */
  public boolean method_10573(String key, int type) {
    Object value = values.get(key);
    int actual = value instanceof Byte ? 1
        : value instanceof Integer ? 3
        : value instanceof String ? 8
        : value instanceof class_2499 ? 9
        : value instanceof class_2487 ? 10
        : 0;
    return actual == type;
  }

  @Override
  public String toString() {
    // Prints a Java map rather than Minecraft's SNBT text.
    return values.toString();
  }
}
