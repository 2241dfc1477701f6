/*
 * Stand-in for the Bukkit API: a plugin's config.yml, read with snakeyaml.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
    private Map<?, ?> values = Collections.emptyMap();

    public FileConfiguration(File file)
    {
        /*
         * A missing or empty file holds no values.
         */
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                Object loaded = new Yaml().load(in);

                if (loaded instanceof Map)
                {
                    this.values = (Map<?, ?>) loaded;
                }
            } catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    public List<String> getStringList(String path)
    {
        List<String> list = new ArrayList<String>();

        // The path is looked up as one top-level key; Bukkit splits it on dots into nested
        // sections.
        Object value = this.values.get(path);

        if (value instanceof List)
        {
            for (Object item : (List<?>) value)
            {
                list.add(String.valueOf(item));
            }
        }

        return list;
    }
}
