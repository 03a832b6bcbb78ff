/*
 * Holds one lazily created, process-wide instance whose ArrayList of Objects is handed out by
 * reference, so every caller of getInstance().getArrayList() reads and changes the same list.
 */
package esrg.digitalsignage.standbyplayer.singleton;

import java.util.ArrayList;

public class CommandsArrayListSingleton {

    private ArrayList<Object> arrayList = new ArrayList<>();
    private static CommandsArrayListSingleton instance;

    private CommandsArrayListSingleton() {
        // Constructor hidden because this is a singleton
    }

    public static CommandsArrayListSingleton getInstance() {
        if (instance == null) {
            instance = new CommandsArrayListSingleton();
        }
        return instance;
    }

    public ArrayList<Object> getArrayList() {
        return arrayList;
    }

}
