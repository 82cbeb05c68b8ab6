#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied, puts their
classes on the class path (target/classes, test-only ones in target/test-classes), links the app's resources with
theirs through Debian's aapt (R sources and the resources apk Robolectric loads), and builds the JNI stand-in."""
import glob, os, re, shutil, subprocess, sys, zipfile

base, build = sys.argv[1], sys.argv[2]
aars, aars_test = os.path.join(build, 'aars'), os.path.join(build, 'aars-test')
unpacked = os.path.join(build, 'aar')
gen = os.path.join(build, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(unpacked, name)
    if not os.path.isdir(dest) or os.path.getmtime(dest) < os.path.getmtime(aar):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        res = os.path.join(dest, 'res')
        if os.path.isdir(res):
            fix_res(res)
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if (not info.filename.startswith('META-INF/') or info.filename.endswith('.kotlin_module')) and not replaced(info.filename):
                        z.extract(info, classes_dir)
    return dest


def replaced(name):
    """An AAR class (or one nested in it) that a stand-in in stubs/java replaces."""
    return name.endswith('.class') and os.path.isfile(os.path.join(base, 'stubs', 'java', re.sub(r'(\$.*)?\.class$', '.java', name)))


def version_qualifier(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def fix_res(res):
    for folder in os.listdir(res):
        if version_qualifier(folder) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    ids, defined = set(), set()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        orig = text
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
        text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', text)
        text = text.replace('name="android:lStar"', 'name="lStar"').replace('android:lStar=', 'app:lStar=')
        if 'app:lStar=' in text and 'xmlns:app=' not in text:
            text = re.sub(r'(<selector\b)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
        ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
        ids.update(re.findall(r'>@id/([A-Za-z0-9_]+)<', text))
        defined.update(a or b for a, b in re.findall(r'<item (?:type="id" name="([^"]+)"|name="([^"]+)" type="id")', text))
        if text != orig:
            open(path, 'w', encoding='utf-8').write(text)
    ids -= defined
    if ids:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_ids.xml'), 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in sorted(ids):
                f.write(f'    <item type="id" name="{i}"/>\n')
            f.write('</resources>\n')


def manifest_package(dest):
    m = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read())
    return m.group(1)


def main():
    libs = [unpack(a, os.path.join(build, 'classes')) for a in sorted(glob.glob(os.path.join(aars, '*.aar')))]
    main_names = {os.path.basename(a) for a in glob.glob(os.path.join(aars, '*.aar'))}
    for a in sorted(glob.glob(os.path.join(aars_test, '*.aar'))):
        if os.path.basename(a) not in main_names:
            unpack(a, os.path.join(build, 'test-classes'))

    packages = ['com.bellenor.tt.cg.an.app', 'com.bellenor.tt.cg.an.app.cmn']
    res_dirs = ['-S', os.path.join(base, 'src', 'main', 'res'), '-A', os.path.join(base, 'src', 'main', 'assets')]
    for dest in libs:
        pkg = manifest_package(dest)
        if pkg not in packages:
            packages.append(pkg)
        if os.path.isdir(os.path.join(dest, 'res')):
            res_dirs += ['-S', os.path.join(dest, 'res')]
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    linked = subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), *res_dirs,
                    '-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(packages),
                    '-F', os.path.join(build, 'resources.ap_'),
                    '--min-sdk-version', '21', '--target-sdk-version', '34'])
    if linked.returncode != 0:
        sys.exit('aapt could not link the resources (errors above)')
    for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        text = open(r, encoding='utf-8').read()
        fixed = re.sub(r'( +)public static final int ColorStateListItem_lStar = (\d+);', r'\g<0>\n\1public static final int ColorStateListItem_android_lStar = \2;', text)
        if fixed != text:
            open(r, 'w', encoding='utf-8').write(fixed)

    native_src = glob.glob(os.path.join(base, 'stubs', 'native', '*.c'))
    if native_src:
        java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
        out = os.path.join(build, 'native')
        os.makedirs(out, exist_ok=True)
        subprocess.run(['gcc', '-shared', '-fPIC', '-O1', '-o', os.path.join(out, 'libcg-transit.so'),
                        '-I' + os.path.join(java_home, 'include'), '-I' + os.path.join(java_home, 'include', 'linux'),
                        *native_src], check=True)


main()
