#!/usr/bin/env python3
"""Build step run by Maven (initialize): makes the app's AAR dependencies usable with plain Maven.

- unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, and the test-only
  AARs' classes into target/test-classes;
- copies each AAR's res/, rewriting the three forms that Debian's aapt 1 rejects;
- links the app's and the AARs' resources with aapt into target/resources.ap_ and the app's R;
- writes an R.java for each library package, with the symbols of its R.txt and the app's values;
- writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.dorbevia.launcher"


def aar_list(path):
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack_classes(zf, dest):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            jar_path = os.path.join(dest, ".jar-tmp")
            with open(jar_path, "wb") as out:
                out.write(zf.read(name))
            with zipfile.ZipFile(jar_path) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or entry.endswith(".SF") or entry.endswith(".RSA"):
                        continue
                    target = os.path.join(dest, entry)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as out:
                        out.write(jar.read(entry))
            os.remove(jar_path)


def copy_res(zf, dest):
    """Copies res/ of an AAR into dest, rewritten for aapt 1. Returns True when it had any."""
    found = False
    for name in zf.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        found = True
        data = zf.read(name)
        rel = name[len("res/"):]
        if rel.endswith(".xml"):
            text = data.decode("utf-8")
            if rel.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<declare-styleable\b.*?</declare-styleable>',
                              lambda m: re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                                               lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0)),
                              text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            data = text.encode("utf-8")
        target = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as out:
            out.write(data)
    return found


def parse_symbols(text):
    """R.txt lines as {(type, name): (java type, value)}, in file order."""
    symbols = {}
    for line in text.splitlines():
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, names, app_symbols, r_dir):
    by_type = {}
    for key in names:
        if key in app_symbols:
            by_type.setdefault(key[0], []).append(key[1])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("    public static final class %s {" % rtype)
        for name in by_type[rtype]:
            jtype, value = app_symbols[(rtype, name)]
            if jtype == "int[]":
                value = "{" + value.strip("{} ") + "}"
            lines.append("        public static %s %s = %s;" % (jtype, name, value))
        lines.append("    }")
    lines.append("}")
    out_dir = os.path.join(r_dir, *package.split("."))
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_root = os.path.join(target, "aar-res")
    r_dir = os.path.join(target, "generated-sources", "r")
    symbols_dir = os.path.join(target, "r-symbols")
    for d in (res_root, r_dir, symbols_dir):
        shutil.rmtree(d, ignore_errors=True)
    for d in (classes, test_classes, res_root, r_dir, symbols_dir):
        os.makedirs(d, exist_ok=True)

    main_aars = aar_list(os.path.join(target, "aars-main.txt"))
    test_aars = [a for a in aar_list(os.path.join(target, "aars-test.txt")) if a not in main_aars]

    res_dirs = []
    libraries = []  # (package, R.txt symbols)
    for i, aar in enumerate(main_aars):
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(zf, classes)
            res_dir = os.path.join(res_root, str(i))
            if copy_res(zf, res_dir):
                res_dirs.append(res_dir)
            names = zf.namelist()
            if "AndroidManifest.xml" in names and "R.txt" in names:
                manifest = zf.read("AndroidManifest.xml").decode("utf-8")
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                symbols = parse_symbols(zf.read("R.txt").decode("utf-8"))
                if symbols:
                    libraries.append((package, symbols))
    for aar in test_aars:
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(zf, test_classes)

    resources_ap = os.path.join(target, "resources.ap_")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", resources_ap, "--output-text-symbols", symbols_dir]
    subprocess.run(cmd, check=True)

    with open(os.path.join(symbols_dir, "R.txt")) as f:
        app_symbols = parse_symbols(f.read())
    merged = {}
    for package, names in libraries:
        if package != APP_PACKAGE:
            merged.setdefault(package, {}).update(names)
    for package, names in merged.items():
        write_library_r(package, list(names), app_symbols, r_dir)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % resources_ap)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
