// Stand-in for EssentialsX's com.earth2me.essentials.User (see README): the AFK flag.
package com.earth2me.essentials;

public class User {

    private volatile boolean afk;

    public boolean isAfk() {
        return afk;
    }

    public void setAfk(boolean set) {
        this.afk = set;
    }
}
