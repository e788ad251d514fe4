// Stand-in for Google Play services' UiSettings: keeps three control switches set under the obfuscated names called.
package com.google.android.gms.maps;

public class UiSettings {
    final boolean[] enabled = new boolean[3];

    // Obfuscated setters of three map controls (the code does not tell which): each keeps its switch.
    public void a(boolean enabled) {
        this.enabled[0] = enabled;
    }

    public void b(boolean enabled) {
        this.enabled[1] = enabled;
    }

    public void c(boolean enabled) {
        this.enabled[2] = enabled;
    }
}
