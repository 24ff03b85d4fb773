# Unpacks the AARs into target and runs Debian's aapt: R and target/resources.ap_
set -e; cd target; mkdir -p classes generated-sources/r; S=; P=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  v=$d/res/values/values.xml; [ -f $v ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $v
  [ -d $d/res ] && S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
