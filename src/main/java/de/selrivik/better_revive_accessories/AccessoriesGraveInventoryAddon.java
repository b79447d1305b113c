/*
 * Moves a player's occupied Accessories slots into a grave payload and back again, using two-phase
 * transactions. beginCapture reads the main and cosmetic inventories of every container in a fixed
 * order, skipping grave compasses. It encodes them under Format, Count and Slots and returns a
 * transaction: commit clears those slots only if they still hold the captured stacks, and rollback
 * refills them. beginRestore checks a payload and maps each entry to an empty slot that accepts
 * it. Its commit writes the stacks and its rollback puts back what was there before. In each
 * transaction a changed flag turns repeated commit or rollback calls into no-ops.
 */
package de.selrivik.better_revive_accessories;

import de.selrivik.better_revive.api.AddonInventoryRestoreTransaction;
import de.selrivik.better_revive.api.AddonInventorySnapshot;
import de.selrivik.better_revive.api.AddonInventoryTransaction;
import de.selrivik.better_revive.api.BetterReviveApi;
import de.selrivik.better_revive.api.GraveInventoryAddon;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AccessoriesGraveInventoryAddon implements GraveInventoryAddon {
  /**
   * Returned by id(); it is namespaced with the mod id from BetterReviveAccessories.
   */
  private static final class_2960 ID = new class_2960(BetterReviveAccessories.MOD_ID, "inventory");
  /**
   * decode rejects any payload whose Format int differs from this value, so changing the layout in
   * encode needs a new value here.
   */
  private static final int FORMAT = 1;
  private static final String FORMAT_KEY = "Format";
  private static final String COUNT_KEY = "Count";
  private static final String SLOTS_KEY = "Slots";
  private static final String CONTAINER_KEY = "Container";
  private static final String COSMETIC_KEY = "Cosmetic";
  private static final String INDEX_KEY = "Index";
  private static final String STACK_KEY = "Stack";

  @Override
  public class_2960 id() {
    return ID;
  }

  @Override
  public AddonInventoryTransaction beginCapture(class_3222 player) {
    AccessoriesCapability capability = AccessoriesCapability.get(player);
    // Having no capability means there is nothing to capture, so an empty transaction is returned
    // instead of an error.
    if (capability == null) return emptyCapture();

    capability.updateContainers();
    List<CapturedSlot> captured = captureSlots(capability);
    if (captured.isEmpty()) return emptyCapture();
    // This limit matches the one in decode, so capture never writes a payload that restore would
    // refuse.
    if (captured.size() > 64) {
      throw new IllegalStateException("Accessories contains " + captured.size()
          + " occupied slots; Better Revive API 1.0 permits at most 64");
    }

    class_2487 data = encode(captured);
    // There is one fallback per captured slot, in the same order as the encoded Slots entries.
    List<class_1799> fallbacks = captured.stream()
        .map(slot -> slot.stack().method_7972())
        .toList();
    AddonInventorySnapshot snapshot = new AddonInventorySnapshot(data, fallbacks);
    return new AddonInventoryTransaction() {
      // Set between a successful commit and the next rollback, so neither step is applied twice.
      private boolean changed;

      @Override
      public AddonInventorySnapshot snapshot() {
        return snapshot;
      }

      @Override
      public void commit() {
        if (changed) return;
        // Every slot is checked before any is cleared, so a changed slot throws with nothing
        // cleared.
        verifyCapturedSlots(captured);
        changed = true;
        for (CapturedSlot slot : captured) {
          slot.inventory().method_5447(slot.index(), class_1799.field_8037);
          slot.inventory().method_5431();
        }
      }

      @Override
      public void rollback() {
        if (!changed) return;
        // The first pass checks every slot before any write. A slot that is empty or already holds
        // the captured stack passes; anything else throws with nothing written.
        for (CapturedSlot slot : captured) {
          class_1799 current = slot.inventory().method_5438(slot.index());
          if (!current.method_7960() && !sameStack(current, slot.stack())) {
            throw new IllegalStateException("Cannot roll back occupied Accessories slot " + slot.key());
          }
        }
        for (CapturedSlot slot : captured) {
          // After the check, a non-empty slot can only hold the captured stack, so skipping it
          // avoids giving that item back twice.
          if (!slot.inventory().method_5438(slot.index()).method_7960()) continue;
          slot.inventory().method_5447(slot.index(), slot.stack().method_7972());
          slot.inventory().method_5431();
        }
        // Resetting the flag lets commit run again later.
        changed = false;
      }
    };
  }

  @Override
  public AddonInventoryRestoreTransaction beginRestore(class_3222 player, class_2487 data) {
    // decode throws on a malformed payload before the capability is looked up. Grave compasses in
    // the payload are dropped and never restored.
    List<StoredSlot> stored = decode(data).stream()
        .filter(slot -> !BetterReviveApi.isGraveCompass(slot.stack()))
        .toList();
    // A payload with only compasses returns an empty restore, even for a player with no
    // capability.
    if (stored.isEmpty()) return emptyRestore();

    AccessoriesCapability capability = AccessoriesCapability.get(player);
    if (capability == null) {
      throw new IllegalStateException("Player has no Accessories capability");
    }

    capability.updateContainers();
    // Compasses are removed from the live inventories here at begin time, not at commit, and
    // rollback does not put them back.
    removeMatchingItems(capability, BetterReviveApi::isGraveCompass);
    // This throws if any target is missing, occupied or rejects its stack, so a transaction is
    // only built when every target is valid.
    List<RestoreSlot> targets = resolveRestoreSlots(capability, stored);
    return new AddonInventoryRestoreTransaction() {
      private boolean changed;

      @Override
      public void commit() {
        if (changed) return;
        // Each target must still hold the content it had when resolved, which is empty, before
        // anything is written.
        verifyRestoreTargets(targets);
        changed = true;
        for (RestoreSlot target : targets) {
          target.inventory().method_5447(
              target.stored().index(),
              target.stored().stack().method_7972());
          target.inventory().method_5431();
        }
      }

      @Override
      public void rollback() {
        if (!changed) return;
        for (RestoreSlot target : targets) {
          class_1799 current = target.inventory().method_5438(target.stored().index());
          // A slot passes only if it is empty or still holds exactly the restored stack; the whole
          // check runs before any slot is reverted.
          if (!current.method_7960() && !sameStack(current, target.stored().stack())) {
            throw new IllegalStateException("Cannot roll back changed Accessories slot " + target.stored().key());
          }
        }
        for (RestoreSlot target : targets) {
          // previous was checked as empty in resolveRestoreSlots, so this clears each restored
          // slot again.
          target.inventory().method_5447(target.stored().index(), target.previous().method_7972());
          target.inventory().method_5431();
        }
        changed = false;
      }
    };
  }

  @Override
  public void restore(class_3222 player, class_2487 data) throws Exception {
    // Runs begin and commit with no rollback path; any exception from either step reaches the
    // caller.
    beginRestore(player, data).commit();
  }

  @Override
  public int removeMatchingItems(class_3222 player, Predicate<class_1799> predicate) {
    AccessoriesCapability capability = AccessoriesCapability.get(player);
    // With no capability the count of removed items is 0.
    if (capability == null) return 0;
    capability.updateContainers();
    return removeMatchingItems(capability, predicate);
  }

  /**
   * Adds up removals from both the main and the cosmetic inventory of every container.
   */
  private static int removeMatchingItems(AccessoriesCapability capability, Predicate<class_1799> predicate) {
    int removed = 0;
    for (AccessoriesContainer container : capability.getContainers().values()) {
      removed += removeMatchingItems(container.getAccessories(), predicate);
      removed += removeMatchingItems(container.getCosmeticAccessories(), predicate);
    }
    return removed;
  }

  private static int removeMatchingItems(ExpandedSimpleContainer inventory, Predicate<class_1799> predicate) {
    int removed = 0;
    for (int index = 0; index < inventory.method_5439(); index++) {
      class_1799 stack = inventory.method_5438(index);
      if (stack.method_7960() || !predicate.test(stack)) continue;
      inventory.method_5447(index, class_1799.field_8037);
      removed += 1;
    }
    // method_5431 runs once per inventory, and only when at least one slot was cleared.
    if (removed > 0) inventory.method_5431();
    return removed;
  }

  private static List<CapturedSlot> captureSlots(AccessoriesCapability capability) {
    List<CapturedSlot> captured = new ArrayList<>();
    capability.getContainers().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(entry -> {
          AccessoriesContainer container = entry.getValue();
          captureInventory(captured, entry.getKey(), false, container, container.getAccessories());
          captureInventory(captured, entry.getKey(), true, container, container.getCosmeticAccessories());
        });
    // The final order is by container name, then main before cosmetic (false sorts before true),
    // then index. For example, ring/accessory[2] comes before ring/cosmetic[0], which comes before
    // belt entries only if "belt" sorted after "ring".
    captured.sort(Comparator.comparing(CapturedSlot::containerName)
        .thenComparing(CapturedSlot::cosmetic)
        .thenComparingInt(CapturedSlot::index));
    // The returned list cannot be modified, so the transactions work over a fixed set of slots.
    return List.copyOf(captured);
  }

  private static void captureInventory(
      List<CapturedSlot> captured,
      String containerName,
      boolean cosmetic,
      AccessoriesContainer container,
      ExpandedSimpleContainer inventory) {
    for (int index = 0; index < inventory.method_5439(); index++) {
      class_1799 stack = inventory.method_5438(index);
      // Empty slots and grave compasses are never captured, so commit leaves compasses in place.
      if (stack.method_7960() || BetterReviveApi.isGraveCompass(stack)) continue;
      // Keeping the container and inventory lets commit and rollback act on these same objects
      // without looking them up again.
      captured.add(new CapturedSlot(containerName, cosmetic, index, container, inventory, stack.method_7972()));
    }
  }

  /**
   * Each Slots entry holds Container (string), Cosmetic (byte), Index (int) and Stack (compound),
   * in capture order.
   */
  private static class_2487 encode(List<CapturedSlot> captured) {
    class_2487 root = new class_2487();
    root.method_10569(FORMAT_KEY, FORMAT);
    root.method_10569(COUNT_KEY, captured.size());
    class_2499 entries = new class_2499();
    for (CapturedSlot slot : captured) {
      class_2487 entry = new class_2487();
      entry.method_10582(CONTAINER_KEY, slot.containerName());
      entry.method_10556(COSMETIC_KEY, slot.cosmetic());
      entry.method_10569(INDEX_KEY, slot.index());
      entry.method_10566(STACK_KEY, slot.stack().method_7953(new class_2487()));
      entries.add(entry);
    }
    root.method_10566(SLOTS_KEY, entries);
    return root;
  }

  private static List<StoredSlot> decode(class_2487 data) {
    // NBT type ids: 1 = byte, 9 = list, 10 = compound
    if (data.method_10550(FORMAT_KEY) != FORMAT || !data.method_10573(SLOTS_KEY, 9)) {
      throw new IllegalArgumentException("Unsupported or incomplete Accessories grave payload");
    }
    class_2499 entries = data.method_10554(SLOTS_KEY, 10);
    int declaredCount = data.method_10550(COUNT_KEY);
    // Count must equal the list size and be at most 64. For example, Count 3 with two entries is
    // rejected.
    if (declaredCount != entries.size() || declaredCount > 64) {
      throw new IllegalArgumentException("Invalid Accessories grave slot count");
    }

    List<StoredSlot> stored = new ArrayList<>(entries.size());
    Set<String> keys = new HashSet<>();
    for (int i = 0; i < entries.size(); i++) {
      class_2487 entry = entries.method_10602(i);
      String containerName = entry.method_10558(CONTAINER_KEY);
      boolean cosmetic = entry.method_10577(COSMETIC_KEY);
      int index = entry.method_10550(INDEX_KEY);
      // Only Cosmetic and Stack have their types checked. Container and Index are read without a
      // type check and are validated below.
      if (!entry.method_10573(COSMETIC_KEY, 1)
          || !entry.method_10573(STACK_KEY, 10)) {
        throw new IllegalArgumentException("Incomplete Accessories slot at index " + i);
      }
      class_1799 stack = class_1799.method_7915(entry.method_10562(STACK_KEY));
      StoredSlot slot = new StoredSlot(containerName, cosmetic, index, stack);
      // Rejects a blank name, a name over 128 characters, a negative index or an empty stack.
      if (containerName.isBlank()
          || containerName.length() > 128
          || index < 0
          || stack.method_7960()) {
        throw new IllegalArgumentException("Invalid stored Accessories slot at index " + i);
      }
      // Keys look like ring/cosmetic[0]. A repeated key would let two entries target one slot, so
      // it is rejected.
      if (!keys.add(slot.key())) {
        throw new IllegalArgumentException("Duplicate stored Accessories slot " + slot.key());
      }
      stored.add(slot);
    }
    return List.copyOf(stored);
  }

  private static List<RestoreSlot> resolveRestoreSlots(
      AccessoriesCapability capability,
      List<StoredSlot> stored) {
    List<RestoreSlot> targets = new ArrayList<>(stored.size());
    Map<String, AccessoriesContainer> containers = capability.getContainers();
    for (StoredSlot slot : stored) {
      // A stored container name that the player no longer has throws and stops the whole restore.
      AccessoriesContainer container = containers.get(slot.containerName());
      if (container == null) {
        throw new IllegalStateException("Accessories container no longer exists: " + slot.containerName());
      }
      ExpandedSimpleContainer inventory = slot.cosmetic()
          ? container.getCosmeticAccessories()
          : container.getAccessories();
      // An index at or beyond the inventory size throws; negative indexes were already rejected in
      // decode.
      if (slot.index() >= inventory.method_5439()) {
        throw new IllegalStateException("Accessories slot no longer exists: " + slot.key());
      }
      class_1799 previous = inventory.method_5438(slot.index()).method_7972();
      // Only empty targets are allowed, so a restore never overwrites an item.
      if (!previous.method_7960()) {
        throw new IllegalStateException("Accessories slot is occupied: " + slot.key());
      }
      // Each stored stack must pass the inventory's method_5437 check for its exact index.
      if (!inventory.method_5437(slot.index(), slot.stack())) {
        throw new IllegalStateException("Accessories slot rejects its stored item: " + slot.key());
      }
      targets.add(new RestoreSlot(slot, container, inventory, previous));
    }
    return List.copyOf(targets);
  }

  private static void verifyCapturedSlots(List<CapturedSlot> captured) {
    for (CapturedSlot slot : captured) {
      // The bounds test comes first so that a slot beyond a shrunken inventory throws this message
      // instead of being read.
      if (slot.index() >= slot.inventory().method_5439()
          || !sameStack(slot.inventory().method_5438(slot.index()), slot.stack())) {
        throw new IllegalStateException("Accessories slot changed during capture: " + slot.key());
      }
    }
  }

  private static void verifyRestoreTargets(List<RestoreSlot> targets) {
    for (RestoreSlot target : targets) {
      if (target.stored().index() >= target.inventory().method_5439()
          || !sameStack(target.inventory().method_5438(target.stored().index()), target.previous())) {
        throw new IllegalStateException("Accessories slot changed during restore: " + target.stored().key());
      }
    }
  }

  private static boolean sameStack(class_1799 first, class_1799 second) {
    // Two empty stacks count as equal, and an empty stack never equals a non-empty one. Otherwise
    // counts must match and method_31577 must hold.
    if (first.method_7960() || second.method_7960()) return first.method_7960() && second.method_7960();
    return first.method_7947() == second.method_7947() && class_1799.method_31577(first, second);
  }

  private static AddonInventoryTransaction emptyCapture() {
    // The snapshot is empty and commit and rollback do nothing, so callers can treat "nothing to
    // capture" like any other transaction.
    return new AddonInventoryTransaction() {
      @Override
      public AddonInventorySnapshot snapshot() {
        return AddonInventorySnapshot.empty();
      }

      @Override
      public void commit() {}

      @Override
      public void rollback() {}
    };
  }

  private static AddonInventoryRestoreTransaction emptyRestore() {
    return new AddonInventoryRestoreTransaction() {
      @Override
      public void commit() {}

      @Override
      public void rollback() {}
    };
  }

  private record CapturedSlot(
      String containerName,
      boolean cosmetic,
      int index,
      AccessoriesContainer container,
      ExpandedSimpleContainer inventory,
      class_1799 stack) {
    private String key() {
      // Builds the slot label used in error messages, such as belt/accessory[3].
      return containerName + "/" + (cosmetic ? "cosmetic" : "accessory") + "[" + index + "]";
    }
  }

  private record StoredSlot(
      String containerName,
      boolean cosmetic,
      int index,
      class_1799 stack) {
    private String key() {
      // Uses the same format as CapturedSlot; decode relies on it to detect duplicate slots.
      return containerName + "/" + (cosmetic ? "cosmetic" : "accessory") + "[" + index + "]";
    }
  }

  /**
   * previous holds the slot's content at resolve time; commit checks it and rollback writes it
   * back.
   */
  private record RestoreSlot(
      StoredSlot stored,
      AccessoriesContainer container,
      ExpandedSimpleContainer inventory,
      class_1799 previous) {}
}
