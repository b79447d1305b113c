package de.selrivik.better_revive_accessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.better_revive.api.AddonInventoryRestoreTransaction;
import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;

import host.HostExample;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccessoriesGraveInventoryAddonTest {
  private static final String DIAMOND = "minecraft:diamond";
  private static final String GOLD = "minecraft:gold_ingot";
  private static final String EMERALD = "minecraft:emerald";
  /** What wearer() wears, compass aside, as describe() gives it. */
  private static final List<String> WORN =
      List.of("belt/false/0 1 " + DIAMOND, "ring/false/2 2 " + GOLD, "ring/true/0 1 " + EMERALD);
  /**
   * Set once in start() and shared by every test. The transactions the tests use are fresh per
   * call, so only this reference is shared.
   */
  private static GraveInventoryAddon addon;

  /** Starts the mod as the loader does and takes the addon it registered. */
  @BeforeAll
  static void start() throws Exception {
    HostExample.startMod();
    List<GraveInventoryAddon> addons = BetterReviveApi.graveInventoryAddons();
    // The registry is static and can already hold addons from earlier starts, so the newest, last
    // entry is taken.
    addon = addons.get(addons.size() - 1);
  }

  /**
   * Starting again must add exactly one addon, at index before, with id
   * better_revive_accessories:inventory.
   */
  @Test
  void startRegistersOneAddon() throws Exception {
    int before = BetterReviveApi.graveInventoryAddons().size();
    HostExample.startMod();
    List<GraveInventoryAddon> addons = BetterReviveApi.graveInventoryAddons();
    assertEquals(before + 1, addons.size());
    assertEquals(new class_2960("better_revive_accessories", "inventory"), addons.get(before).id());
  }

  /**
   * The payload holds three entries, with the compass in ring slot 0 left out. Entries come in
   * WORN's order: belt before ring, normal before cosmetic. Fallbacks list the same stacks in that
   * order. Slots are cleared only on commit, and a second commit leaves the re-worn diamond alone.
   */
  @Test
  void captureTakesWornStacksInOrderAndClearsThemOnCommit() {
    class_3222 player = wearer();
    AddonInventoryTransaction capture = addon.beginCapture(player);
    class_2487 data = capture.snapshot().data();
    assertEquals(1, data.method_10550("Format"));
    assertEquals(3, data.method_10550("Count"));
    assertEquals(WORN, describe(data));
    assertEquals("[1 " + DIAMOND + ", 2 " + GOLD + ", 1 " + EMERALD + "]",
        capture.snapshot().fallbacks().toString());
    assertFalse(slot(player, "belt", false, 0).method_7960());

    capture.commit();
    assertTrue(addon.beginCapture(player).snapshot().fallbacks().isEmpty());
    assertTrue(BetterReviveApi.isGraveCompass(slot(player, "ring", false, 0)));
    inventory(player, "belt", false).method_5447(0, new class_1799(DIAMOND, 1));
    capture.commit();
    assertFalse(slot(player, "belt", false, 0).method_7960());

    // Empties belt again so the slots match what commit left, which rollback needs (compare
    // captureRules, where a refilled belt makes rollback throw).
    inventory(player, "belt", false).method_5447(0, class_1799.field_8037);
    capture.rollback();
    assertEquals(WORN, describe(addon.beginCapture(player).snapshot().data()));
  }

  @Test
  void captureRules() {
    class_3222 bare = new class_3222();
    assertFalse(addon.beginCapture(bare).snapshot().data().method_10573("Format", 3));
    AccessoriesCapability.attach(bare).getContainers().put("ring", new AccessoriesContainer(65, stack -> true));
    assertTrue(addon.beginCapture(bare).snapshot().fallbacks().isEmpty());
    for (int index = 0; index < 65; index++) {
      inventory(bare, "ring", false).method_5447(index, new class_1799(GOLD, 1));
    }
    assertThrows(IllegalStateException.class, () -> addon.beginCapture(bare));
    assertFalse(slot(bare, "ring", false, 64).method_7960());

    class_3222 player = wearer();
    // Ring slot 2 changes after beginCapture, so commit throws and clears nothing.
    AddonInventoryTransaction changed = addon.beginCapture(player);
    inventory(player, "ring", false).method_5447(2, new class_1799(GOLD, 1));
    assertThrows(IllegalStateException.class, changed::commit);
    assertFalse(slot(player, "belt", false, 0).method_7960());

    // The belt is refilled after commit, so rollback throws and writes nothing back: the cosmetic
    // ring slot stays empty.
    AddonInventoryTransaction capture = addon.beginCapture(player);
    capture.commit();
    inventory(player, "belt", false).method_5447(0, new class_1799(EMERALD, 1));
    assertThrows(IllegalStateException.class, capture::rollback);
    assertTrue(slot(player, "ring", true, 0).method_7960());
  }

  @Test
  void restorePutsStacksBackAndRemovesWornCompass() {
    // beginRestore already removes the compass worn in ring slot 0 but writes no stack until
    // commit. Rollback after commit leaves no captured stack on the player.
    class_3222 dead = wearer();
    AddonInventoryTransaction capture = addon.beginCapture(dead);
    capture.commit();
    class_3222 revived = layout();
    inventory(revived, "ring", false).method_5447(0, compass());

    AddonInventoryRestoreTransaction restore = addon.beginRestore(revived, capture.snapshot().data());
    assertTrue(slot(revived, "ring", false, 0).method_7960());
    assertTrue(slot(revived, "belt", false, 0).method_7960());
    restore.commit();
    assertEquals(WORN, describe(addon.beginCapture(revived).snapshot().data()));
    restore.rollback();
    assertTrue(addon.beginCapture(revived).snapshot().fallbacks().isEmpty());
  }

  @Test
  void restoreRejectsBadPayloads() {
    class_3222 player = layout();
    // In order, the payloads are rejected for: Format 2; Count 2 against one entry; 65 entries;
    // Cosmetic stored as a string rather than a byte; index -1; two entries for belt slot 0. Each
    // must throw IllegalArgumentException.
    class_2487 format = payload(entry("belt", 0, DIAMOND));
    format.method_10569("Format", 2);
    class_2487 count = payload(entry("belt", 0, DIAMOND));
    count.method_10569("Count", 2);
    List<class_2487> many = new ArrayList<>();
    for (int index = 0; index < 65; index++) many.add(entry("ring", index, GOLD));
    class_2487 noCosmetic = entry("belt", 0, DIAMOND);
    noCosmetic.method_10582("Cosmetic", "false");
    for (class_2487 bad : List.of(format, count, payload(many.toArray(class_2487[]::new)), payload(noCosmetic),
        payload(entry("belt", -1, DIAMOND)), payload(entry("belt", 0, DIAMOND), entry("belt", 0, GOLD)))) {
      assertThrows(IllegalArgumentException.class, () -> addon.beginRestore(player, bad));
    }
  }

  @Test
  void restoreRejectsUnfitSlotsBeforeWriting() {
    // Ring slot 1 is occupied first. The unfit entries are an unknown container, index 3 past
    // ring's slots 0 to 2, that occupied slot, and charm, which accepts nothing. The belt entry
    // comes first in each payload and belt stays empty, so every check runs before any write.
    class_3222 player = layout();
    inventory(player, "ring", false).method_5447(1, new class_1799(GOLD, 1));
    for (class_2487 unfit : List.of(entry("hat", 0, GOLD), entry("ring", 3, GOLD), entry("ring", 1, GOLD),
        entry("charm", 0, GOLD))) {
      assertThrows(IllegalStateException.class,
          () -> addon.beginRestore(player, payload(entry("belt", 0, DIAMOND), unfit)));
      assertTrue(slot(player, "belt", false, 0).method_7960());
    }

    // After commit the belt holds emerald instead of the restored diamond, so rollback throws and
    // the emerald stays.
    AddonInventoryRestoreTransaction restore = addon.beginRestore(player, payload(entry("belt", 0, DIAMOND)));
    restore.commit();
    inventory(player, "belt", false).method_5447(0, new class_1799(EMERALD, 1));
    assertThrows(IllegalStateException.class, restore::rollback);
    assertFalse(slot(player, "belt", false, 0).method_7960());
  }

  @Test
  void restoreDropsStoredCompassesAndNeedsCapabilityForTheRest() throws Exception {
    // Stored compasses are dropped, so a payload of only a compass needs no capability. A diamond
    // does, so the same call on a bare player throws IllegalStateException.
    class_2487 compassOnly = payload(entry("ring", 0, BetterReviveApi.GRAVE_COMPASS));
    addon.restore(new class_3222(), compassOnly);
    assertThrows(IllegalStateException.class,
        () -> addon.restore(new class_3222(), payload(entry("belt", 0, DIAMOND))));

    class_3222 player = layout();
    addon.restore(player, payload(entry("ring", 0, BetterReviveApi.GRAVE_COMPASS), entry("belt", 0, DIAMOND)));
    assertTrue(slot(player, "ring", false, 0).method_7960());
    assertFalse(slot(player, "belt", false, 0).method_7960());
  }

  @Test
  void removeMatchingItemsClearsEveryInventory() {
    class_3222 player = wearer();
    inventory(player, "ring", true).method_5447(1, compass());
    inventory(player, "belt", true).method_5447(0, compass());
    assertEquals(3, addon.removeMatchingItems(player, BetterReviveApi::isGraveCompass));
    assertEquals(WORN, describe(addon.beginCapture(player).snapshot().data()));
    assertFalse(BetterReviveApi.isGraveCompass(slot(player, "ring", false, 0)));
    assertEquals(0, addon.removeMatchingItems(new class_3222(), stack -> true));
  }

  /** A player with containers ring (3 slots), belt (1) and charm (1, accepting nothing), all empty. */
  private static class_3222 layout() {
    class_3222 player = new class_3222();
    Map<String, AccessoriesContainer> containers = AccessoriesCapability.attach(player).getContainers();
    containers.put("ring", new AccessoriesContainer(3, stack -> true));
    containers.put("belt", new AccessoriesContainer(1, stack -> true));
    containers.put("charm", new AccessoriesContainer(1, stack -> false));
    return player;
  }

  /** The layout wearing a compass, a gap and gold in ring, emerald as a cosmetic ring, diamond as belt. */
  private static class_3222 wearer() {
    class_3222 player = layout();
    inventory(player, "ring", false).method_5447(0, compass());
    inventory(player, "ring", false).method_5447(2, new class_1799(GOLD, 2));
    inventory(player, "ring", true).method_5447(0, new class_1799(EMERALD, 1));
    inventory(player, "belt", false).method_5447(0, new class_1799(DIAMOND, 1));
    return player;
  }

  private static class_1799 compass() {
    return new class_1799(BetterReviveApi.GRAVE_COMPASS, 1);
  }

  /**
   * AccessoriesCapability.get gives null without a capability, so this helper and slot() fit only
   * layout() players.
   */
  private static ExpandedSimpleContainer inventory(class_3222 player, String name, boolean cosmetic) {
    AccessoriesContainer container = AccessoriesCapability.get(player).getContainers().get(name);
    return cosmetic ? container.getCosmeticAccessories() : container.getAccessories();
  }

  private static class_1799 slot(class_3222 player, String name, boolean cosmetic, int index) {
    return inventory(player, name, cosmetic).method_5438(index);
  }

  /**
   * Builds one slot entry with Cosmetic false, stored as a byte through the boolean setter, and a
   * one-item Stack compound.
   */
  private static class_2487 entry(String name, int index, String item) {
    class_2487 entry = new class_2487();
    entry.method_10582("Container", name);
    entry.method_10556("Cosmetic", false);
    entry.method_10569("Index", index);
    entry.method_10566("Stack", new class_1799(item, 1).method_7953(new class_2487()));
    return entry;
  }

  /**
   * Count is set to the number of entries, so a payload stays consistent unless a test overwrites
   * Count.
   */
  private static class_2487 payload(class_2487... entries) {
    class_2487 data = new class_2487();
    data.method_10569("Format", 1);
    data.method_10569("Count", entries.length);
    class_2499 slots = new class_2499();
    slots.addAll(List.of(entries));
    data.method_10566("Slots", slots);
    return data;
  }

  /**
   * Reads the Slots compounds into strings such as "ring/false/2 2 minecraft:gold_ingot":
   * container/cosmetic/index, then count and item.
   */
  private static List<String> describe(class_2487 data) {
    List<String> slots = new ArrayList<>();
    for (class_2487 entry : data.method_10554("Slots", 10)) {
      slots.add(entry.method_10558("Container") + "/" + entry.method_10577("Cosmetic") + "/"
          + entry.method_10550("Index") + " " + class_1799.method_7915(entry.method_10562("Stack")));
    }
    return slots;
  }
}
