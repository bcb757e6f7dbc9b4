/*
 * Holds logging settings: level, tag, thread and stack options, file output, pluggable components,
 * properties and filters. build gives each unset component a default FieldKind and unset
 * properties a copy of the Logger type map. It then returns a new config that shares that map and
 * the filter list. The one-argument constructor instead copies the map and list into new
 * containers.
 */
package xlog;

import format.FieldKind;
import xlog2.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogConfig {
    public int level = Integer.MIN_VALUE;
    public String tag = "X-LOG";
    public boolean enableThread;
    public boolean enableStack;
    public String prefix;
    public int stackDepth;
    public boolean enableFile;
    public FieldKind formatter;
    public FieldKind printer;
    public FieldKind flattener;
    public FieldKind interceptor;
    public FieldKind stringifier;
    public FieldKind logger;
    public Map properties;
    public List filters;

    public LogConfig() {
    }

    /**
     * build also writes the defaults into this instance, so the builder and its result hold the
     * same component objects. filters stays null if it was never set.
     */
    public final LogConfig build() {
        if (this.formatter == null) {
            this.formatter = new FieldKind(2);
        }
        if (this.printer == null) {
            this.printer = new FieldKind(6);
        }
        if (this.flattener == null) {
            this.flattener = new FieldKind(5);
        }
        if (this.interceptor == null) {
            this.interceptor = new FieldKind(8);
        }
        if (this.stringifier == null) {
            this.stringifier = new FieldKind(7);
        }
        if (this.logger == null) {
            this.logger = new FieldKind(1);
        }
        if (this.properties == null) {
            // Copying keeps later changes to this config's properties out of the logger's type
            // map.
            this.properties = new HashMap<>(Logger.instance.getTypeMap());
        }
        return new LogConfig(this, 0);
    }

    /**
     * The map and list are shallow copies: entries are shared, but adding or removing on one
     * config does not affect the other. A null map or list stays null.
     */
    public LogConfig(LogConfig config) {
        this.level = config.level;
        this.tag = config.tag;
        this.enableThread = config.enableThread;
        this.enableStack = config.enableStack;
        this.prefix = config.prefix;
        this.stackDepth = config.stackDepth;
        this.enableFile = config.enableFile;
        this.formatter = config.formatter;
        this.printer = config.printer;
        this.flattener = config.flattener;
        this.interceptor = config.interceptor;
        this.stringifier = config.stringifier;
        this.logger = config.logger;
        if (config.properties != null) {
            this.properties = new HashMap<>(config.properties);
        }
        if (config.filters != null) {
            this.filters = new ArrayList<>(config.filters);
        }
    }

    // Shares the map and list of the source instead of copying them.
    public LogConfig(LogConfig config, int ignored) {
        this.level = config.level;
        this.tag = config.tag;
        this.enableThread = config.enableThread;
        this.enableStack = config.enableStack;
        this.prefix = config.prefix;
        this.stackDepth = config.stackDepth;
        this.enableFile = config.enableFile;
        this.formatter = config.formatter;
        this.printer = config.printer;
        this.flattener = config.flattener;
        this.interceptor = config.interceptor;
        this.stringifier = config.stringifier;
        this.logger = config.logger;
        this.properties = config.properties;
        this.filters = config.filters;
    }
}
