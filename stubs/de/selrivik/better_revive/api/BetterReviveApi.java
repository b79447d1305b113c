// Stand-in for the revive mod's API entry point: the addon registry and the grave compass item.
package de.selrivik.better_revive.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;

public final class BetterReviveApi {
  public static final String GRAVE_COMPASS = "better_revive:grave_compass";

  private static final List<GraveInventoryAddon> ADDONS = new ArrayList<>();

  private BetterReviveApi() {}

  public static void registerGraveInventoryAddon(GraveInventoryAddon addon) {
    ADDONS.add(addon);
  }

  /** Set-up: the registered addons in order, for the host's part. */
  public static List<GraveInventoryAddon> graveInventoryAddons() {
    return List.copyOf(ADDONS);
  }

  public static boolean isGraveCompass(class_1799 stack) {
    return class_1799.method_31577(stack, new class_1799(GRAVE_COMPASS, 1));
  }
}
