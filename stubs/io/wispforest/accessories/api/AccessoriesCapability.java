// Stand-in for Accessories' AccessoriesCapability: a player's accessory containers by slot name.
package io.wispforest.accessories.api;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_3222;

public final class AccessoriesCapability {
  private static final Map<class_3222, AccessoriesCapability> PLAYERS = new WeakHashMap<>();

  private final Map<String, AccessoriesContainer> containers = new HashMap<>();

  /** The player's capability, or null when the player has none. */
  public static AccessoriesCapability get(class_3222 player) {
    return PLAYERS.get(player);
  }

  /** Set-up: gives the player a capability with no containers yet. */
  public static AccessoriesCapability attach(class_3222 player) {
    return PLAYERS.computeIfAbsent(player, ignored -> new AccessoriesCapability());
  }

  public Map<String, AccessoriesContainer> getContainers() {
    return containers;
  }

  /** Layouts here change only through the map, so there is nothing to bring up to date. */
  public void updateContainers() {}
}
