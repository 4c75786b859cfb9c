package com.ralsatix.tv;

import java.util.ArrayList;
import java.util.List;

/** One channel of the menu: its name, the small line under it and its line URLs. */
public final class ChannelItem {
    public final String name;
    public String subtitle = "";
    public final List<String> sources = new ArrayList<>();

    public ChannelItem(String name) {
        this.name = name;
    }
}
