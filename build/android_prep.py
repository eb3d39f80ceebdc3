#!/usr/bin/env python3
"""Android steps of the Maven build, run by the pom in generate-sources:

    python3 build/android_prep.py <basedir> <target dir> <android-all jar> [pkg1:pkg2...]

1. Unzips each target/aar/*.aar (copied there by maven-dependency-plugin) to target/aar/<name>/
   and its classes.jar (+ libs/*.jar) into target/classes, so kotlinc, javac and the tests see them.
2. Rewrites the few aapt2-only constructs of AAR resources that Debian's aapt (v1) rejects.
3. Runs aapt on src/main/res + every AAR res/ (first -S wins), giving
   - R.java in target/generated-sources/r: a full one for the manifest's package and for each
     extra package given in the 4th argument (R classes of former library modules), and for
     every AAR package the symbols of its R.txt (all with the app's ids, as a Gradle app build),
   - the compiled resources + binary manifest in target/resources.ap_ (Robolectric reads it).
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

FRAMEWORK = os.environ.get("ANDROID_FRAMEWORK_RES",
                           "/usr/share/android-framework-res/framework-res.apk")

# Debian's framework-res.apk is API 29; AAR resources use newer public framework resources
# (androidx.core: android:lStar; material: @android:color/system_*). A small extra "android"
# package defines every public resource of android-all's android.R missing from framework-res.apk,
# with its real id and a dummy value (at test time Robolectric uses the real android-all ones).
ATTR_FORMATS = {"lStar": "float"}
ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction"
DUMMY = {
    "attr": lambda n: '<attr name="%s" format="%s"/>' % (n, ATTR_FORMATS.get(n, ANY_FORMAT)),
    "color": lambda n: '<color name="%s">#00000000</color>' % n,
    "drawable": lambda n: '<drawable name="%s">#00000000</drawable>' % n,
    "dimen": lambda n: '<dimen name="%s">0dp</dimen>' % n,
    "string": lambda n: '<string name="%s">x</string>' % n,
    "style": lambda n: '<style name="%s" parent=""/>' % n,
    "id": lambda n: '<item type="id" name="%s"/>' % n,
    "integer": lambda n: '<integer name="%s">0</integer>' % n,
    "bool": lambda n: '<bool name="%s">false</bool>' % n,
    "array": lambda n: '<array name="%s"/>' % n,
}

# aapt's noise about overlays and the extra framework package
NOISE = ("nothing matches overlay file", "entry count inconsistent", "is beyond type entryCount")


def unpack_aars(aar_dir: Path, classes: Path):
    out = []
    for aar in sorted(aar_dir.glob("*.aar")):
        d = aar.with_suffix("")
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [d / "classes.jar", *sorted((d / "libs").glob("*.jar"))]:
            if jar.is_file():
                with zipfile.ZipFile(jar) as z:  # keep META-INF: kotlinc needs *.kotlin_module
                    z.extractall(classes)
        out.append(d)
    return out


ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>|<id\s+name="([^"]+)"\s*>\s*</id>')
ANDROID_ATTR_WITH_FORMAT = re.compile(r'<attr\s+([^>]*?)name="(android:[^"]+)"([^>]*?)/>')
FRACTION_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)


def aapt1_compat(res_dirs):
    """<id name=x/> -> <item type="id" name=x/>; format="" on android: attrs inside
    declare-styleable dropped (aapt1: 'already defined'); <dimen>30%</dimen> -> fraction item;
    <macro> definitions inlined; ids used as @id/x before their @+id/x declared up front."""
    macros = {}
    files = [f for r in res_dirs for f in r.rglob("*.xml")]
    texts = {}
    for f in files:
        t = f.read_text(encoding="utf-8")
        if f.parent.name.startswith("values"):
            t = ID_TAG.sub(lambda m: '<item type="id" name="%s"/>' % (m.group(1) or m.group(2)), t)
            t = ANDROID_ATTR_WITH_FORMAT.sub(
                lambda m: '<attr %sname="%s"%s/>' % (re.sub(r'format="[^"]*"\s*', "", m.group(1)),
                                                     m.group(2),
                                                     re.sub(r'\s*format="[^"]*"', "", m.group(3))), t)
            t = FRACTION_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
            for name, value in MACRO.findall(t):
                macros[name] = value.strip()
            t = MACRO.sub("", t)
        texts[f] = t
    for r in res_dirs:  # every @+id/x and @id/x of a library, declared up front
        ids = set()
        for f in r.rglob("*.xml"):
            ids.update(re.findall(r"@\+?id/([A-Za-z0-9_.]+)", f.read_text(encoding="utf-8")))
        for f in r.glob("values*/*.xml"):  # ids a library declares itself need no second entry
            for item in re.findall(r"<item\b[^>]*>", texts.get(f, "")):
                if 'type="id"' in item:
                    ids.discard(re.search(r'name="([^"]+)"', item).group(1))
        if ids:
            (r / "values").mkdir(exist_ok=True)
            (r / "values/aapt1-ids.xml").write_text(
                "<resources>\n%s</resources>\n" % "".join(
                    '  <item type="id" name="%s"/>\n' % i for i in sorted(ids)), encoding="utf-8")
    ref = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for _ in range(10):  # macros may refer to macros
        changed = False
        for name, value in macros.items():
            new = ref.sub(lambda m: macros[m.group(1)], value)
            changed |= new != value
            macros[name] = new
        if not changed:
            break
    for f, t in texts.items():
        if macros and "@macro/" in t:
            t = ref.sub(lambda m: macros[m.group(1)], t)
        if t != f.read_text(encoding="utf-8"):
            f.write_text(t, encoding="utf-8")


def run(cmd):
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    for line in p.stdout.splitlines():
        if line.strip() and not any(n in line for n in NOISE):
            print(line, file=sys.stderr)
    if p.returncode:
        sys.exit(p.returncode)


def extra_framework_apk(target: Path, android_all: str) -> Path:
    apk = target / "framework-extra.apk"
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], stdout=subprocess.PIPE,
                          stderr=subprocess.DEVNULL, text=True).stdout
    have = set()  # public names of framework-res.apk, as android.R spells them
    for m in re.finditer(r"spec resource 0x\w+ android:(\w+)/(\S+): flags=0x(\w+)", dump):
        if int(m.group(3), 16) & 0x40000000:
            have.add((m.group(1), m.group(2).replace(".", "_")))
    javap = subprocess.run(["javap", "-constants", "-cp", android_all]
                           + ["android.R$" + t for t in DUMMY],
                           stdout=subprocess.PIPE, text=True, check=True).stdout
    lines, rtype = ["<resources>"], None
    for line in javap.splitlines():
        m = re.search(r"final class android\.R\$(\w+)", line)
        if m:
            rtype = m.group(1)
            continue
        m = re.search(r"public static final int (\w+) = (-?\d+);", line)
        if m and (rtype, m.group(1)) not in have:
            name = m.group(1).replace("_", ".") if rtype == "style" else m.group(1)
            lines.append("  " + DUMMY[rtype](name))
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, int(m.group(2))))
    lines.append("</resources>\n")
    fx = target / "framework-extra"
    shutil.rmtree(fx, ignore_errors=True)
    (fx / "res/values").mkdir(parents=True)
    (fx / "AndroidManifest.xml").write_text('<manifest package="android"/>\n')
    (fx / "res/values/public.xml").write_text("\n".join(lines))
    run(["aapt", "package", "-f", "-x", "-M", str(fx / "AndroidManifest.xml"),
         "-S", str(fx / "res"), "-F", str(apk)])
    return apk


def read_rtxt(path: Path):
    """R.txt lines: 'int attr colorPrimary 0x7f030001' / 'int[] styleable X { 0x.., 0x.. }'."""
    out = {}
    for line in path.read_text(encoding="utf-8").splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def write_r(gen: Path, package: str, symbols, values):
    """R.java with the given (type, name) symbols and the app's ids (as AGP does for libraries)."""
    by_type = {}
    for key in symbols:
        if key in values:
            by_type.setdefault(key[0], []).append(key)
    out = ["package %s;\n\npublic final class R {\n    private R() {}\n" % package]
    for rtype in sorted(by_type):
        out.append("    public static final class %s {\n        private %s() {}\n" % (rtype, rtype))
        for key in sorted(by_type[rtype]):
            jtype, value = values[key]
            out.append("        public static final %s %s = %s;\n" % (jtype, key[1], value))
        out.append("    }\n")
    out.append("}\n")
    d = gen / package.replace(".", "/")
    d.mkdir(parents=True, exist_ok=True)
    (d / "R.java").write_text("".join(out), encoding="utf-8")


def manifest_package(manifest: Path) -> str:
    return re.search(r'package="([^"]+)"', manifest.read_text(encoding="utf-8")).group(1)


def main():
    base, target, android_all = Path(sys.argv[1]), Path(sys.argv[2]), sys.argv[3]
    classes, gen, work = target / "classes", target / "generated-sources/r", target / "aapt"
    manifest = base / "src/main/AndroidManifest.xml"
    classes.mkdir(parents=True, exist_ok=True)
    libs = unpack_aars(target / "aar", classes)
    lib_res = [d / "res" for d in libs if (d / "res").is_dir()]
    aapt1_compat(lib_res)
    shutil.rmtree(work, ignore_errors=True)
    work.mkdir(parents=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", str(manifest),
           # the extra package must come first: aapt1 keeps the first entry count it sees
           "-I", str(extra_framework_apk(target, android_all)), "-I", FRAMEWORK,
           "-J", str(work), "--output-text-symbols", str(work), "-F", str(target / "resources.ap_")]
    for r in [base / "src/main/res", *lib_res]:
        cmd += ["-S", str(r)]
    # the app's assets go into the package too: Robolectric reads assets from it
    if (base / "src/main/assets").is_dir():
        cmd += ["-A", str(base / "src/main/assets")]
    run(cmd)
    # aapt's own R.java (with --extra-packages) is huge; write compact ones from R.txt instead:
    # the app's R (and extra packages') gets every symbol, each AAR package those its R.txt lists.
    values = read_rtxt(work / "R.txt")
    shutil.rmtree(gen, ignore_errors=True)
    extra = [p for p in (sys.argv[4] if len(sys.argv) > 4 else "").split(":") if p]
    for pkg in [manifest_package(manifest), *extra]:
        write_r(gen, pkg, values.keys(), values)
    symbols = {}  # package -> symbols (several AARs may share a package)
    for d in libs:
        rtxt = d / "R.txt"
        if rtxt.is_file() and rtxt.stat().st_size:
            symbols.setdefault(manifest_package(d / "AndroidManifest.xml"), set()).update(read_rtxt(rtxt))
    for pkg, syms in sorted(symbols.items()):
        missing = sorted(k for k in syms if k not in values)
        if missing:
            print("warning: %s: %d R.txt symbols not in the merged resources, e.g. %s"
                  % (pkg, len(missing), missing[:3]), file=sys.stderr)
        write_r(gen, pkg, syms, values)


if __name__ == "__main__":
    main()
