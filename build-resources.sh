#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt2 into target/resources.apk, keeping the ids of the
# committed R.java, and writes the config by which Robolectric finds it. Run by the pom.
set -eu
mkdir -p target/robolectric/com/android/tools target/monitor
# One line per R.java field, such as: com.lornerex.WujiForum:layout/splash = 0x7f030009
awk '/static final class/ { type = $5 }
	/static final int/ { split($5, f, "="); sub(/;/, "", f[2]); print "com.lornerex.WujiForum:" type "/" f[1] " = " f[2] }' \
	src/main/java/com/lornerex/WujiForum/R.java > target/stable-ids.txt
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
	--stable-ids target/stable-ids.txt -o target/resources.apk target/res.zip
cat > target/robolectric/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lornerex.WujiForum
END
(cd target/monitor && jar xf ../monitor.aar classes.jar)
