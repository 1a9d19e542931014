#!/usr/bin/env python3
"""Build step that Maven runs before compiling (there is no Android Gradle plugin here).

Maven puts no AAR on a class path, so this unpacks each library AAR that pom.xml copied into
<build>/aars: its classes go into <build>/classes, its resources beside them. Debian's aapt then
packages the app's and the libraries' resources into <build>/resources.ap_ and writes the libraries'
R classes into <build>/generated-sources/r (the app's own R.java is checked in, and public.xml pins its
ids). Last, com/android/tools/test_config.properties tells Robolectric where the manifest and the
resources are. Usage: prepare_android.py <project dir> <build dir>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Library attributes that the framework given to aapt (Android 10) does not know yet.
NEWER_ATTRS = re.compile(r'<attr name="android:(lStar|fontVariationSettings|ttcIndex|enforceNavigationBarContrast)"\s*/>\s*')
# aapt reads ids only in their older form.
ID_TAG = re.compile(r'<id name="([^"]+)"\s*/>')


def unpack(aar, classes, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in jars:
            with zipfile.ZipFile(z.open(jar)) as inner:
                for entry in inner.namelist():
                    if not entry.endswith("/") and not entry.endswith("MANIFEST.MF"):
                        inner.extract(entry, classes)
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            return None
        target = os.path.join(res_root, name)
        for entry in res:
            folder = entry.split("/")[1]
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) > 29:
                continue
            z.extract(entry, target)
            path = os.path.join(target, entry)
            if entry.endswith(".xml") and folder.startswith("values"):
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                with open(path, "w", encoding="utf-8") as f:
                    f.write(ID_TAG.sub(r'<item name="\1" type="id"/>', NEWER_ATTRS.sub("", text)))
        return package, os.path.join(target, "res")


def main(project, build):
    aars = os.path.join(build, "aars")
    classes = os.path.join(build, "classes")
    res_root = os.path.join(build, "aar-res")
    gen = os.path.join(build, "generated-sources", "r")
    stamp = os.path.join(build, "aars.stamp")
    listing = "\n".join(sorted(os.listdir(aars)))
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(aars)):
        found = unpack(os.path.join(aars, aar), classes, res_root)
        if found:
            packages.append(found[0])
            res_dirs.append(found[1])
    os.makedirs(gen)
    main = os.path.join(project, "src", "main")
    manifest = os.path.join(main, "AndroidManifest.xml")
    apk = os.path.join(build, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
               "-I", FRAMEWORK, "-S", os.path.join(main, "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", gen, "-F", apk, "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    # The app's R.java is checked in: keep it, and stop the build if its ids drift.
    own = os.path.join(gen, "com", "pelvotra", "app", "R.java")
    generated = open(own).read()
    checked_in = open(os.path.join(main, "java", "com", "pelvotra", "app", "R.java")).read()
    for name, value in re.findall(r"public static int (\w+) = (\d+);", checked_in):
        if not re.search(r"\b%s=0x%08x;" % (name, int(value)), generated):
            sys.exit("resource id of %s differs from R.java" % name)
    os.remove(own)
    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelvotra.app\n"
                % (manifest, apk))
    with open(stamp, "w") as f:
        f.write(listing)


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))
