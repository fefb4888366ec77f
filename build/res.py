#!/usr/bin/env python3
"""Android resources without an Android SDK, for Robolectric: fetches the AARs (their POMs clash),
mends their res for aapt1, pins the hand-written R ids and links target/res.apk."""
import glob, os, re, shutil, subprocess, sys, urllib.request, zipfile

T = 'target'
AARS = """com.google.android.material:material:1.13.0 androidx.appcompat:appcompat:1.7.1
androidx.appcompat:appcompat-resources:1.7.1 androidx.core:core:1.16.0 androidx.core:core-ktx:1.16.0
androidx.core:core-viewtree:1.0.0 androidx.activity:activity:1.10.1 androidx.fragment:fragment:1.8.9
androidx.recyclerview:recyclerview:1.4.0 androidx.swiperefreshlayout:swiperefreshlayout:1.2.0
androidx.lifecycle:lifecycle-livedata:2.6.2 androidx.lifecycle:lifecycle-livedata-core:2.6.2
androidx.lifecycle:lifecycle-process:2.6.2 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.2 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2
androidx.savedstate:savedstate:1.2.1 androidx.constraintlayout:constraintlayout:2.1.0
androidx.coordinatorlayout:coordinatorlayout:1.1.0 androidx.transition:transition:1.5.0
androidx.dynamicanimation:dynamicanimation:1.1.0 androidx.customview:customview:1.1.0
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.emoji2:emoji2-views-helper:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.interpolator:interpolator:1.0.0
androidx.cardview:cardview:1.0.0 androidx.drawerlayout:drawerlayout:1.1.1
androidx.loader:loader:1.0.0 androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.2.0
com.google.android.gms:play-services-tasks:18.1.0
com.google.android.gms:play-services-basement:18.3.0 org.osmdroid:osmdroid-android:6.1.20
androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0""".split()
OWN = {'in.dando.app': 'src/main/java/in/dando/app/R.java',
       'androidx.recyclerview': 'src/main/java/androidx/recyclerview/R.java'}
inputs = [__file__, 'pom.xml', 'src/main/AndroidManifest.xml', *OWN.values(), *glob.glob('src/main/res/**', recursive=True)]
if os.path.exists(T + '/res.apk') and os.path.getmtime(T + '/res.apk') > max(map(os.path.getmtime, inputs)):
    sys.exit(0)
shutil.rmtree(T + '/lib', ignore_errors=True)
shutil.rmtree(T + '/gen', ignore_errors=True)
os.makedirs(T + '/gen')

# The AARs: classes on the class path, res mended for aapt1.
libs, packages = [], set()
for coords in AARS:
    g, a, v = coords.split(':')
    aar = os.path.expanduser('~/.m2/repository/%s/%s/%s/%s-%s.aar' % (g.replace('.', '/'), a, v, a, v))
    if not os.path.exists(aar):
        os.makedirs(os.path.dirname(aar), exist_ok=True)
        urllib.request.urlretrieve('https://repo.maven.apache.org/maven2/' + aar.split('/repository/')[1], aar + '.part')
        os.replace(aar + '.part', aar)
    d = T + '/lib/' + a
    zipfile.ZipFile(aar).extractall(d)
    for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
        z = zipfile.ZipFile(jar)
        z.extractall(T + '/classes', [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
    packages.add(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read())[1])
    if os.path.isdir(d + '/res'):
        libs.append(d + '/res')

def mend(path, text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    # android:lStar is API 31: a local attr whose R field keeps core's name.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    if '/layout' in path:
        text = text.replace('"@id/', '"@+id/')
    return text

macros = {}
for res in libs:
    for f in glob.glob(res + '/*/*.xml'):
        text = open(f, encoding='utf-8').read()
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        open(f, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', mend(f, text)))
    # Folders for API 30 and up name framework resources that aapt1's framework-res (API 29) lacks.
    for d in glob.glob(res + '/*-v3[0-9]'):
        shutil.rmtree(d)
for f in glob.glob(T + '/lib/*/res/*/*.xml'):
    text = open(f, encoding='utf-8').read()
    if '@macro/' in text:
        open(f, 'w', encoding='utf-8').write(re.sub(r'@macro/([\w.]+)', lambda m: macros[m[1]], text))

def fields(java):
    """type -> {field: id} of an R.java, styleables left out."""
    out = {}
    for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(java).read(), re.S):
        if kind != 'styleable':
            out[kind] = {n: int(v, 0) for n, v in re.findall(r'int (\w+) ?= ?(0x[0-9a-f]+|\d+);', body)}
    return out

def link():
    """aapt over the app's res, then the libraries'; the path of the R.java it writes."""
    subprocess.run(['aapt', 'package', '-f', '--no-crunch', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                    '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', T + '/gen', '-F', T + '/res.apk']
                   + [a for res in [app] + libs for a in ('-S', res)], check=True)
    return glob.glob(T + '/gen/**/R.java', recursive=True)[0]

# A first link tells what exists. Then each hand-written id whose resource exists is pinned (style
# fields stand for names with dots), and every other type gets a free type id (0x01 stays empty).
app = T + '/appres'
shutil.rmtree(app, ignore_errors=True)
shutil.copytree('src/main/res', app)
defined = fields(link())
pins, used = [], set()
for java in OWN.values():
    for kind, entries in fields(java).items():
        for field, rid in entries.items():
            used.add(rid >> 16 & 0xff)
            if field in defined.get(kind, ()):
                pins.append((kind, field.replace('_', '.') if kind == 'style' else field, rid))
free = (t for t in range(4, 0x100) if t not in used)
for kind in sorted(set(defined) - {k for k, _, _ in pins}):
    pins.append((kind, min(defined[kind]), 0x7f000000 | next(free) << 16))
# aapt1 counts an id from a layout's @+id only after the values, so pinned ids are declared here too.
with open(app + '/values/public.xml', 'w') as f:
    f.write('<resources>\n%s</resources>\n' % ''.join(
        ('<item type="id" name="%s"/>' % p[1] if p[0] == 'id' else '') +
        '<public type="%s" name="%s" id="0x%08x"/>\n' % p for p in pins))

made_java = link()
made = fields(made_java)
wrong = ['R.%s.%s' % (k, n) for java in OWN.values() for k, e in fields(java).items()
         for n, v in e.items() if made.get(k, {}).get(n, v) != v]
if wrong:
    os.remove(T + '/res.apk')
    sys.exit('aapt gave other ids than the hand-written R classes for: ' + ', '.join(wrong))

# One shared R (aapt's, made extendable) and, per library package, an R whose classes extend it.
shared = open(made_java).read().replace('public final class R', 'public class LibR')
os.remove(made_java)
open(T + '/gen/LibR.java', 'w').write(shared.replace('public static final class', 'public static class'))
kinds = re.findall(r'public static final class (\w+)', shared)
for pkg in packages - set(OWN):
    os.makedirs(T + '/gen/' + pkg.replace('.', '/'), exist_ok=True)
    open(T + '/gen/%s/R.java' % pkg.replace('.', '/'), 'w').write('package %s;\npublic final class R {\n%s}\n' % (
        pkg, ''.join('public static final class %s extends in.dando.app.LibR.%s {}\n' % (k, k) for k in kinds)))
subprocess.run(['javac', '-nowarn', '-d', T + '/classes'] + glob.glob(T + '/gen/**/*.java', recursive=True), check=True)
