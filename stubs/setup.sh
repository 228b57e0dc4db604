#!/usr/bin/env bash
# Stand-in for this machine's missing sound card: PulseAudio with a null sink, whose monitor is the
# default capture source, so what is played into the sink is what the microphone hears.
# Run by .ci/run and before the README's starts; starts no PulseAudio where one already runs.
if ! pactl info >/dev/null 2>&1; then
  pulseaudio -n --daemonize=yes --exit-idle-time=-1 --disallow-exit -L module-native-protocol-unix \
    -L "module-null-sink sink_name=nullsink rate=44100" -L module-always-sink >/dev/null 2>&1
  for i in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 0.5; done
  pactl set-default-sink nullsink
  pactl set-default-source nullsink.monitor
fi
# A sound card plays all the time: a low-latency stream of silence keeps the null sink, and so the
# microphone (its monitor), delivering every 20 ms instead of after about 2 s.
pgrep -f "pacat --playback --latency-msec=20" >/dev/null ||
  setsid pacat --playback --latency-msec=20 --device=nullsink --raw </dev/zero >/dev/null 2>&1 &

# Cascades: the code loads these by bare name from the working directory or the classpath. The
# folder cascades/ (not committed) links them: trained stock models from Debian's opencv-data, the
# nearest one where the name differs, and the stand-ins in stubs/cascades/ for nose, mouth and hand.
( cd "$(dirname "$0")/.." && mkdir -p cascades && cd cascades
  cv=/usr/share/opencv4
  ln -sf $cv/lbpcascades/lbpcascade_frontalface.xml lbpcascade_frontalface.xml
  ln -sf $cv/haarcascades/haarcascade_profileface.xml haarcascade_profileface.xml
  ln -sf $cv/haarcascades/haarcascade_smile.xml smile.xml
  ln -sf $cv/haarcascades/haarcascade_lefteye_2splits.xml haarcascade_mcs_lefteye.xml
  ln -sf $cv/haarcascades/haarcascade_righteye_2splits.xml haarcascade_mcs_righteye.xml
  ln -sf $cv/haarcascades/haarcascade_upperbody.xml haarcascade_mcs_upperbody.xml
  ln -sf $cv/haarcascades/haarcascade_fullbody.xml haarcascade_fullbody.xml
  for f in haarcascade_mcs_nose.xml haarcascade_mcs_mouth.xml hand.xml; do ln -sf ../stubs/cascades/$f $f; done
  # ImageFunEffect's overlay pictures, loaded from images/ beside the cascades: placeholders.
  ln -sfn ../stubs/images images
  # The client's sounds (sounds/, placeholders), loaded from its working directory too.
  ln -sfn ../sounds sounds )

# The media folders under ~/Documents (ImageFunEffect's MEDIA_PATH, ClientGui.SHOWS_PATH): the code
# makes only their last level.
mkdir -p "$HOME/Documents/media/shows"

# ffmpeg where the client looks for its download (Downloader.deriveFFMPEGName() in the home folder):
# a link to Debian's ffmpeg.
ln -sf "$(command -v ffmpeg)" "$HOME/linux_$(case "$(uname -m)" in *64*) echo 64;; *) echo 32;; esac)_bits_ffmpeg"
# JMF's device registry: stubs.media.JMFSetup enters the camera stand-in and JMF's JavaSound microphone
# (and a mended QuickTime multiplexer) in stubs/target/jmf/jmf.properties, which is on the classpath of
# the README's starts and of the tests. Builds stubs first.
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mkdir -p target/jmf && touch target/jmf/jmf.properties
java -cp "target/jmf:target/classes:target/lib/*" stubs.media.JMFSetup
