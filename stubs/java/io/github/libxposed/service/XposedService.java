/*
 * Stand-in for the libxposed service 101 class io.github.libxposed.service.XposedService, the
 * framework's service as the module app sees it. Its remote preferences and files are the same
 * storage the module side reads (io.github.libxposed.host.RemoteStore); its scope is the file scope
 * in that storage's folder (one package a line), as selected in LSPosed, when the file exists, and
 * otherwise the module's own META-INF/xposed/scope.list, as if every listed package were selected.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import io.github.libxposed.host.RemoteStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public final class XposedService {
    XposedService() {
    }

    public SharedPreferences getRemotePreferences(String group) {
        return RemoteStore.preferences(group);
    }

    public List<String> getScope() {
        File selected = new File(RemoteStore.folder(), "scope");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(selected.isFile()
                ? new FileInputStream(selected)
                : XposedService.class.getClassLoader().getResourceAsStream("META-INF/xposed/scope.list"),
                StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getFrameworkName() {
        return "LSPosed";
    }

    public String[] listRemoteFiles() {
        return RemoteStore.list();
    }

    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return RemoteStore.open(name, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    public boolean deleteRemoteFile(String name) {
        return RemoteStore.file(name).delete();
    }
}
