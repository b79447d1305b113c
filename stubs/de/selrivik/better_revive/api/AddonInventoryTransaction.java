// Stand-in for the revive mod's API: a capture on death, committed or rolled back by the revive mod.
package de.selrivik.better_revive.api;

public interface AddonInventoryTransaction {
  AddonInventorySnapshot snapshot();

  void commit();

  void rollback();
}
