#!/usr/bin/env bash
# Called by the build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes (with META-INF/*.kotlin_module, through which Kotlin finds
# the libraries' top-level functions), and links the app's res with the libraries' res:
# R.java for every package that the code imports R from, and the resource apk that
# Robolectric loads (named in com/android/tools/test_config.properties), with the bundled assets.
set -euo pipefail
base=$1; target=$2
aars=$target/aar; gen=$target/generated-sources/r; out=$target/robolectric
rm -rf "$gen"
mkdir -p "$gen" "$out/com/android/tools" "$target/classes"
python3 - "$aars" "$target/classes" <<'PY'
import sys, os, zipfile, io, re, shutil
aars, classes = sys.argv[1], sys.argv[2]
for f in sorted(os.listdir(aars)):
    if not f.endswith('.aar'): continue
    d = os.path.join(aars, f[:-4])
    stamp = os.path.join(d, '.unpacked')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(os.path.join(aars, f)): continue
    with zipfile.ZipFile(os.path.join(aars, f)) as z:
        for n in z.namelist():
            if n.startswith('res/') or n == 'AndroidManifest.xml': z.extract(n, d)
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as j:
                    for m in j.namelist():
                        if (not m.startswith('META-INF/') or m.endswith('.kotlin_module')) and not m.endswith('/'): j.extract(m, classes)
    # Debian's aapt reads no <id> tags, no format given to an android: attribute, and no attribute named
    # twice in one declare-styleable.
    # nor a navigation graph (Amplify's dev menu: androidx.navigation is not in the build), nor its attributes
    shutil.rmtree(os.path.join(d, 'res', 'navigation'), ignore_errors=True)
    for root, _, files in os.walk(os.path.join(d, 'res')):
        for name in files:
            if not name.endswith('.xml'): continue
            path = os.path.join(root, name)
            text = open(path, encoding='utf-8').read()
            if not os.path.basename(root).startswith('values'):
                # nor an @id/ whose id is only declared by a later file
                text = re.sub(r'\s+app:(navGraph|defaultNavHost)="[^"]*"', '', text)
                open(path, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))
                continue
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            def dedupe(m):
                seen = set()
                def one(a):
                    if a.group(1) in seen: return ''
                    seen.add(a.group(1)); return a.group(0)
                return re.sub(r'<attr name="([^"]+)"\s*/>', one, m.group(0))
            text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
            open(path, 'w', encoding='utf-8').write(text)
    open(stamp, 'w').close()
PY
# The library packages that get an R class, taken from each AAR's manifest; support-v4's res is left out
# (it repeats attributes that androidx declares).
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  [[ $n == com.android.support.* ]] && continue
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# The app's own packages whose R the code imports; those whose R.java is written in the tree
# (user, sign, setting, payment, message, moment, module_center, callkit, norvonia) keep it.
pkgs+=(com.ralrofen.common com.ralrofen.contact com.ralrofen.discover com.ralrofen.libs com.ralrofen.main
       com.ralrofen.notification com.ralrofen.profile com.ralrofen.spark)
# video calls and recording (top-level activity/, widget/), whose R the code imports too
pkgs+=(com.ralrofen.agora com.ralrofen.record_video com.ralrofen.google_login)
extra=$(IFS=:; echo "${pkgs[*]}")
python3 "$base/build/public_ids.py" "$base" "$target/res-public"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$target/res-public" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.apk"
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.ralrofen.app
PROPS
