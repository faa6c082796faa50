/*
 * Calls owner.readInventory back to back on its own thread until the owner's volatile readingEpc
 * flag is cleared.
 */
package com.talnolix.ivrjack.ru01.audio;

class InventoryThread extends Thread {
    @Override
    public void run() {
        IvrJackReader.logger.debug("");
        while (owner.readingEpc) {
            owner.readInventory();
        }
        IvrJackReader.logger.debug("");
    }

    final IvrJackReader owner;
    InventoryThread(IvrJackReader reader) {
        owner = reader;
    }
}
