// Stand-in for Accessories' ExpandedSimpleContainer: a fixed number of stack slots (Minecraft's inventory methods).
package io.wispforest.accessories.impl;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.class_1799;

public class ExpandedSimpleContainer {
  private final class_1799[] stacks;
  private final Predicate<class_1799> accepts;

  public ExpandedSimpleContainer(int size, Predicate<class_1799> accepts) {
    stacks = new class_1799[size];
    Arrays.fill(stacks, class_1799.field_8037);
    this.accepts = accepts;
  }

  public int method_5439() {
    return stacks.length;
  }

  public class_1799 method_5438(int index) {
    return stacks[index];
  }

  public void method_5447(int index, class_1799 stack) {
    stacks[index] = stack;
  }

  /** Marks the inventory dirty; nothing here listens. */
  public void method_5431() {}

  public boolean method_5437(int index, class_1799 stack) {
    return accepts.test(stack);
  }
}
