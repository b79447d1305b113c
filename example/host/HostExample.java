// Plays the hosts' part on the stand-ins: the Fabric loader starts the mod, the revive mod drives its addon
// through one death, grave clean-up and revive.
package host;

import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/**
 * Plays the loader's part in startMod and the revive mod's part in main, so the mod runs with no
 * game present.
 */
public final class HostExample {
  /**
   * Captures only the first string in the manifest's "main" array: for "main": ["a.B", "c.D"] it
   * yields a.B, so any later entrypoints are never started.
   */
  private static final Pattern MAIN_ENTRYPOINT = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");

  private HostExample() {}

  /** The loader's part: reads the main entrypoint from fabric.mod.json, creates it and calls onInitialize. */
  public static void startMod() throws Exception {
    String manifest;
    // getResourceAsStream gives null when fabric.mod.json is not at the classpath root, and
    // readAllBytes then throws NullPointerException.
    try (InputStream in = HostExample.class.getResourceAsStream("/fabric.mod.json")) {
      manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher main = MAIN_ENTRYPOINT.matcher(manifest);
    // With no match it fails before loading any class. On a match, the named class needs a public
    // no-argument constructor and must implement ModInitializer, or the reflective call or the
    // cast throws.
    if (!main.find()) throw new IllegalStateException("fabric.mod.json names no main entrypoint");
    ((ModInitializer) Class.forName(main.group(1)).getConstructor().newInstance()).onInitialize();
  }

  /**
   * Starts the mod, gives a player ring (2 slots) and necklace (1) containers, and runs every
   * registered addon once. It prints the slots only after the loop, so they show the state after
   * restore.
   */
  public static void main(String[] args) throws Exception {
    startMod();

    class_3222 player = new class_3222();
    // The map is the capability's own, so the puts below change the player's layout.
    Map<String, AccessoriesContainer> containers = AccessoriesCapability.attach(player).getContainers();
    containers.put("ring", new AccessoriesContainer(2, stack -> true));
    containers.put("necklace", new AccessoriesContainer(1, stack -> true));
    containers.get("ring").getAccessories().method_5447(1, new class_1799("minecraft:gold_ingot", 2));
    containers.get("ring").getCosmeticAccessories().method_5447(0, new class_1799("minecraft:emerald", 1));
    // Puts a grave compass in ring slot 0 so the removal step below has a stack to match.
    containers.get("ring").getAccessories().method_5447(0, new class_1799(BetterReviveApi.GRAVE_COMPASS, 1));
    containers.get("necklace").getAccessories().method_5447(0, new class_1799("minecraft:diamond", 1));

    for (GraveInventoryAddon addon : BetterReviveApi.graveInventoryAddons()) {
      AddonInventoryTransaction death = addon.beginCapture(player);
      // Commits before the payload is read. Restore then takes that same payload on the same
      // player, standing in for a revive.
      death.commit();
      class_2487 payload = death.snapshot().data();
      System.out.println(addon.id() + " payload: " + payload);
      System.out.println(addon.id() + " fallbacks: " + death.snapshot().fallbacks());
      System.out.println(addon.id() + " grave compasses removed: "
          + addon.removeMatchingItems(player, BetterReviveApi::isGraveCompass));
      addon.restore(player, payload);
    }
    containers.forEach((name, container) -> {
      System.out.println(name + " accessories: " + slots(container.getAccessories()));
      System.out.println(name + " cosmetic: " + slots(container.getCosmeticAccessories()));
    });
  }

  private static String slots(ExpandedSimpleContainer inventory) {
    StringBuilder out = new StringBuilder("[");
    for (int index = 0; index < inventory.method_5439(); index++) {
      // Writes the separator before every entry but the first. An empty slot prints as the stub's
      // empty stack, "0 minecraft:air".
      out.append(index == 0 ? "" : ", ").append(inventory.method_5438(index));
    }
    return out.append("]").toString();
  }
}
