// Stand-in for Minecraft's item stack (intermediary class_1799): an item id and a count, no other data.
package net.minecraft;

/**
 * Holds only an item id and a count, unlike Minecraft's ItemStack, which also carries tag or
 * component data.
 */
public final class class_1799 {
  private static final String AIR = "minecraft:air";
  public static final class_1799 field_8037 = new class_1799(AIR, 0);

  private final String item;
  private final int count;

  public class_1799(String item, int count) {
    this.item = item;
    this.count = count;
  }

  public boolean method_7960() {
    return item.equals(AIR) || count <= 0;
  }

  public int method_7947() {
    return count;
  }

  public class_1799 method_7972() {
    return new class_1799(item, count);
  }

  public class_2487 method_7953(class_2487 tag) {
    tag.method_10582("id", item);
    tag.method_10569("Count", count);
    return tag;
  }

  public static class_1799 method_7915(class_2487 tag) {
    if (!tag.method_10573("id", 8)) return field_8037;
    return new class_1799(tag.method_10558("id"), tag.method_10550("Count"));
  }

  public static boolean method_31577(class_1799 first, class_1799 second) {
    return first.item.equals(second.item);
  }

  @Override
  public String toString() {
    return count + " " + item;
  }
}
