#!/usr/bin/env bash
# Stand-in for the USB token: a SoftHSM2 software token (a real PKCS#11 token) holding an RSA key
# and a self-signed certificate, with the library path and PIN that resources/config.cnf names.
set -e
cd "$(dirname "$0")/.."
command -v softhsm2-util >/dev/null || { apt-get update && apt-get install -y softhsm2; }
setting() { sed -n "s/^$1=//p" resources/config.cnf; }
pin=$(setting tokenPassword)
softhsm2-util --delete-token --token security >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label security --pin "$pin" --so-pin "$pin" >/dev/null
keytool -genkeypair -storetype PKCS11 -keystore NONE -storepass "$pin" -addprovider SunPKCS11 \
  -providerarg "--name=token library=$(setting tokenLibPath)" \
  -alias signer -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Security test signer"
