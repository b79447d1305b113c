// Stand-in for the revive mod's API: a restore on revive, committed or rolled back by the revive mod.
package de.selrivik.better_revive.api;

public interface AddonInventoryRestoreTransaction {
  void commit();

  void rollback();
}
