#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar (their classes into target/classes) and links
src/main/res, the libraries' resources, the manifest and src/main/assets with Debian's aapt2 into
the resource APK that Robolectric loads. Every app resource keeps the id written in the committed
net/talteren/wkt9/R.java; the libraries' R classes are generated beside copies of the committed ones."""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
target, aars, res = "target", "target/aar", "target/res"
gen = "target/generated-sources/r"
framework = "/usr/share/android-framework-res/framework-res.apk"
committed = ["net/talteren/wkt9/R.java", "androidx/fragment/ktx/R.java"]

def run(*args):
    subprocess.run(args, check=True)

shutil.rmtree(res, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(res + "/flat")
packages, flats = [], []
for aar in sorted(os.listdir(aars)):
    name, lib = aar[:-4], f"{res}/lib/{aar[:-4]}"
    zipfile.ZipFile(f"{aars}/{aar}").extractall(lib)
    test_only = name.startswith(("monitor-", "espresso-idling-resource-"))
    if os.path.exists(lib + "/classes.jar"):
        zipfile.ZipFile(lib + "/classes.jar").extractall(target + ("/test-classes" if test_only else "/classes"))
    if os.path.isdir(lib + "/res"):
        run("aapt2", "compile", "--dir", lib + "/res", "-o", f"{res}/flat/{name}.zip")
        flats.append(f"{res}/flat/{name}.zip")
    if os.path.exists(lib + "/R.txt") and os.path.getsize(lib + "/R.txt") > 0:
        packages.append(re.search(r'package="([^"]+)"', open(lib + "/AndroidManifest.xml").read()).group(1))
run("aapt2", "compile", "--dir", "src/main/res", "-o", res + "/flat/app.zip")
flats.append(res + "/flat/app.zip")

def link(*extra):
    args = ["aapt2", "link", "-I", framework, "--manifest", "src/main/AndroidManifest.xml",
            "-A", "src/main/assets", "--auto-add-overlay", *extra]
    for flat in flats:
        args += ["-R", flat]
    run(*args)

def emitted(path):
    ids = {}
    for line in open(path):
        name, value = line.split(" = ")
        ids[name.split(":", 1)[1]] = int(value, 16)
    return ids

# The committed R: type/field -> id.
wanted, kind = {}, None
for line in open("src/main/java/net/talteren/wkt9/R.java"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"public static int (\w+) = (\d+);", line)
    if m:
        wanted[f"{kind}/{m.group(1)}"] = int(m.group(2))

# A first link learns the resources' real names (a field's "_" may be a "." in the name).
link("-o", res + "/names.apk", "--emit-ids", res + "/names.txt")
names = {}
for name in emitted(res + "/names.txt"):
    kind, entry = name.split("/", 1)
    names.setdefault(f"{kind}/{entry.replace('.', '_')}", name)
with open(res + "/stable.txt", "w") as stable:
    for field, value in wanted.items():
        if field in names:
            stable.write(f"net.talteren.wkt9:{names[field]} = 0x{value:08x}\n")

link("-o", res + "/resources.apk", "--stable-ids", res + "/stable.txt", "--emit-ids", res + "/ids.txt",
     "--java", gen, "--extra-packages", ":".join(packages))
for path in committed:
    shutil.copy(f"src/main/java/{path}", f"{gen}/{path}")

ids = emitted(res + "/ids.txt")
wrong = [f"{field}: {ids[names[field]]:#x}, R.java {value:#x}" for field, value in wanted.items()
         if field in names and ids[names[field]] != value]
if wrong:
    sys.exit("Resource ids differ from net/talteren/wkt9/R.java:\n" + "\n".join(wrong))

config = target + "/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(config + "/test_config.properties", "w") as out:
    out.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
              f"android_merged_assets={root}/src/main/assets\n"
              f"android_resource_apk={root}/{res}/resources.apk\n"
              "android_custom_package=net.talteren.wkt9\n")
