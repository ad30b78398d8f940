// Stand-in for a Bukkit YAML configuration: dotted paths are nested sections, with defaults under the set values.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private boolean copyDefaults;

	public class Options {
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public Options options() {
		return new Options();
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public void set(String path, Object value) {
		// A null value is stored and hides the default, while Bukkit's set with null removes the
		// key.
		values.put(path, value);
	}

	public Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void load(File file) {
		// A missing file is skipped quietly here; Bukkit's load(File) throws
		// FileNotFoundException.
		if (file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath())) {
				flatten("", new Yaml().load(in));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private void flatten(String prefix, Object node) {
		if (node instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
				flatten(prefix + entry.getKey() + ".", entry.getValue());
			}
		} else if (!prefix.isEmpty()) {
			values.put(prefix.substring(0, prefix.length() - 1), node);
		}
	}

	@SuppressWarnings("unchecked")
	public void save(File file) {
		Map<String, Object> flat = new LinkedHashMap<String, Object>();
		if (copyDefaults) {
			flat.putAll(defaults);
		}
		flat.putAll(values);
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : flat.entrySet()) {
			Map<String, Object> section = root;
			String[] keys = entry.getKey().split("\\.");
			for (int i = 0; i < keys.length - 1; i++) {
				if (!(section.get(keys[i]) instanceof Map)) {
					section.put(keys[i], new LinkedHashMap<String, Object>());
				}
				section = (Map<String, Object>) section.get(keys[i]);
			}
			section.put(keys[keys.length - 1], entry.getValue());
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer out = Files.newBufferedWriter(file.toPath())) {
			new Yaml(options).dump(root, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
