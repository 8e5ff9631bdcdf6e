set -e
cd target; mkdir -p r
for a in dependency/*.aar; do d=${a%.aar}; unzip -qo $a -d $d; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf ' -S %s' dependency/*/res) -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ \
  --extra-packages $(grep -ho 'package="[^"]*"' dependency/*/AndroidManifest.xml | cut -d'"' -f2 | paste -sd:)
javac -d classes $(find r -name R.java)
