#!/bin/sh
# Prepares the build (run by Maven in generate-sources): unpacks the support and osmdroid AARs
# into target/classes, makes R and the resources apk with Debian's aapt, tells Robolectric where
# they are, and makes the certificate of the stand-in transit server (stubs/transito).
set -e
T=$1
CLAVE=$2
APP=lorverio.cuandollega.corrientes
X=$T/aar-x
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $X/main $X/test

desempaquetar() { # aar, destination folder, classes folder
	d=$2/$(basename $1 .aar)
	[ -d $d ] && return 0
	mkdir -p $d
	unzip -q -o $1 -d $d
	for j in $d/classes.jar $d/libs/*.jar; do
		[ -f $j ] && unzip -q -o $j -d $3 -x 'META-INF/*'
	done
	return 0
}
for a in $T/aar/main/*.aar; do desempaquetar $a $X/main $T/classes; done
for a in $T/aar/test/*.aar; do
	[ -f $T/aar/main/$(basename $a) ] || desempaquetar $a $X/test $T/test-classes
done

# The app's resources first, then each library before the ones it depends on.
RES="-S src/main/res"
PAQ=""
for n in design appcompat-v7 recyclerview-v7 transition osmdroid-android support-vector-drawable \
		animated-vector-drawable support-v4 support-fragment support-core-ui support-core-utils \
		support-media-compat support-compat; do
	for d in $X/main/$n-[0-9]*; do
		[ -d $d ] || continue
		p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
		PAQ="$PAQ:$p"
		[ -n "$(ls -A $d/res 2>/dev/null)" ] && RES="$RES -S $d/res"
	done
done
aapt package -f -m --auto-add-overlay --extra-packages ${PAQ#:} -M src/main/AndroidManifest.xml $RES \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_

printf 'android_resource_apk=%s\nandroid_custom_package=%s\n' "$(cd $T && pwd)/resources.ap_" $APP \
	> $T/test-classes/com/android/tools/test_config.properties

C=$T/certificados
if [ ! -f $C/confianza.p12 ]; then
	mkdir -p $C
	keytool -genkeypair -alias transito -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=paradas.transit.example -ext SAN=dns:paradas.transit.example \
		-keystore $C/servidor.p12 -storetype PKCS12 -storepass $CLAVE -keypass $CLAVE
	keytool -exportcert -alias transito -keystore $C/servidor.p12 -storepass $CLAVE -file $C/servidor.cer
	keytool -importcert -noprompt -alias transito -file $C/servidor.cer -keystore $C/confianza.p12 \
		-storetype PKCS12 -storepass $CLAVE
fi
