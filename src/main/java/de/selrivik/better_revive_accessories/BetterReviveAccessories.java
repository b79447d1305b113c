/*
 * Registers a single AccessoriesGraveInventoryAddon with the Better Revive API when the mod
 * initializes, then logs the registration.
 */
package de.selrivik.better_revive_accessories;

import de.selrivik.better_revive.api.BetterReviveApi;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BetterReviveAccessories implements ModInitializer {
  /**
   * Also serves as the namespace of the addon's ID and as the logger's name.
   */
  public static final String MOD_ID = "better_revive_accessories";
  public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

  @Override
  public void onInitialize() {
    BetterReviveApi.registerGraveInventoryAddon(new AccessoriesGraveInventoryAddon());
    LOGGER.info("Registered Accessories grave inventory bridge for Better Revive API {}", "1.0");
  }
}
