// Stand-in for Accessories' AccessoriesContainer: one slot type's normal and cosmetic inventories.
package io.wispforest.accessories.api;

import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.util.function.Predicate;

import net.minecraft.class_1799;

public final class AccessoriesContainer {
  private final ExpandedSimpleContainer accessories;
  private final ExpandedSimpleContainer cosmeticAccessories;

  /** Set-up: two inventories of size slots, each accepting what accepts allows. */
  public AccessoriesContainer(int size, Predicate<class_1799> accepts) {
    accessories = new ExpandedSimpleContainer(size, accepts);
    cosmeticAccessories = new ExpandedSimpleContainer(size, accepts);
  }

  public ExpandedSimpleContainer getAccessories() {
    return accessories;
  }

  public ExpandedSimpleContainer getCosmeticAccessories() {
    return cosmeticAccessories;
  }
}
