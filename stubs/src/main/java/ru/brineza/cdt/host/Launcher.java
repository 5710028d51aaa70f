// Part of the stand-in for Eclipse CDT, the example's start: launches the Eclipse Platform
// (Equinox) with the bundles found on the class path (the platform, the Declarative Services
// runtime, this CDT stand-in and the plug-in) in a new workspace, and runs one template process
// step there through TemplateHost. Arguments: process type id, project name, toolchain file.
package ru.brineza.cdt.host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

public class Launcher {
	public static void main(String[] args) throws Exception {
		if(args.length != 3) {
			System.err.println("Arguments: <process type id> <project name> <toolchain file>");
			System.exit(2);
		}
		Method run = start(Files.createTempDirectory("cdt-host"));
		int status = 0;
		try {
			System.out.print(run.invoke(null, args[0], args[1], Path.of(args[2]).toAbsolutePath().toString()));
		} catch(InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.out.println("failed: " + e.getCause());
			status = 1;
		} finally {
			EclipseStarter.shutdown();
		}
		if(status != 0)
			System.exit(status);
	}

	/**
	 * Starts the framework with its workspace and configuration area in folder, and returns
	 * TemplateHost.run as the framework loaded it.
	 */
	public static Method start(Path folder) throws Exception {
		Set<String> names = new LinkedHashSet<>();
		StringBuilder bundles = new StringBuilder();
		Enumeration<URL> manifests = Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while(manifests.hasMoreElements()) {
			URL manifest = manifests.nextElement();
			String name;
			try(InputStream in = manifest.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			}
			// The framework itself is on the class path already.
			if(name == null || (name = name.split(";")[0].trim()).equals("org.eclipse.osgi") || !names.add(name))
				continue;
			String location = manifest.toString().replaceFirst("^jar:(.*)!/META-INF/MANIFEST.MF$", "$1").replaceFirst("META-INF/MANIFEST.MF$", "");
			String level = name.equals("org.apache.felix.scr") ? "1" : name.equals("org.eclipse.core.resources") ? "4" : "3";
			bundles.append(",reference:").append(location).append('@').append(level).append(":start");
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.instance.area", folder.resolve("workspace").toUri().toString());
		properties.put("osgi.configuration.area", folder.resolve("configuration").toUri().toString());
		properties.put("osgi.clean", "true");
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.bundles", bundles.substring(1));
		EclipseStarter.setInitialProperties(properties);
		for(Bundle bundle: EclipseStarter.startup(new String[0], null).getBundles())
			if(bundle.getSymbolicName().equals("org.eclipse.cdt.core"))
				return bundle.loadClass("ru.brineza.cdt.host.TemplateHost").getMethod("run", String.class, String.class, String.class);
		throw new IllegalStateException("The CDT stand-in bundle is not on the class path");
	}
}
