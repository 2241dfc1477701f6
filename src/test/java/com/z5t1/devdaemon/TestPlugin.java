package com.z5t1.devdaemon;

import org.bukkit.plugin.java.JavaPlugin;

/*
 * Another plugin on the test server, loaded from target/test-classes.
 */
public class TestPlugin extends JavaPlugin
{
}
