#!/usr/bin/env python3
"""Stand-in for the app's four HTTPS servers, which cannot be had here (registro.example,
siat.example, servidor.example and actualizaciones.example). One small server on this machine
answers for all of them on the paths the app calls, from its data files (datos/) and from what it
was sent, kept in ESTADO/estado.json.

    python3 stubs/backend/servidor.py [--ip 127.0.0.1] [--puerto 443] [--estado target/backend]
                                      [--datos stubs/backend/datos]

The first start makes a certificate for the four names with openssl and a trust store holding it
with keytool (ESTADO/truststore.p12, password "siatsiat"); the app's JVM is pointed at both with
-Djdk.net.hosts.file=stubs/backend/hosts and -Djavax.net.ssl.trustStore (see README)."""
import argparse, hashlib, json, os, secrets, ssl, subprocess, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos")
NOMBRES = ["registro.example", "siat.example", "servidor.example", "actualizaciones.example"]
API = "/siat/admin/api/app/"
APK = "siat-limon.apk"


def certificado(estado):
    """Key, certificate and trust store for the four names, made once per state folder."""
    cert, key, trust = (os.path.join(estado, f) for f in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(trust):
        os.makedirs(estado, exist_ok=True)
        san = ",".join("DNS:" + n for n in NOMBRES)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=siat-backend", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "siat-backend", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "siatsiat"],
                       check=True, capture_output=True)
    return cert, key


def leer(nombre):
    with open(os.path.join(DATOS, nombre), encoding="utf-8") as f:
        return json.load(f)


class Estado:
    """Registrations, push tokens and citizens' reports, saved after every change."""

    def __init__(self, carpeta):
        self.archivo = os.path.join(carpeta, "estado.json")
        self.lock = threading.Lock()
        self.datos = {"registros": {}, "tokens": {}, "reportes": []}
        if os.path.exists(self.archivo):
            with open(self.archivo, encoding="utf-8") as f:
                self.datos = json.load(f)

    def guardar(self):
        tmp = self.archivo + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.datos, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.archivo)


def validar(form, cfg):
    """The error of a registration form, or None."""
    dni = str(form.get("dni", ""))
    if not (len(dni) == 8 and dni.isdigit()):
        return "DNI inválido"
    if form.get("acepto") is not True:
        return "Falta el consentimiento"
    if form.get("consentimiento_version") != cfg.get("version"):
        return "Acepte la versión vigente del consentimiento"
    if form.get("tipo") == "locador" and form.get("codigo") not in leer("codigos.json"):
        return "Código de locador no válido"
    if form.get("es_jefe") is False and not str(form.get("jefe_dni", "")).isdigit():
        return "Falta el DNI del jefe de familia"
    return None


class Manejador(BaseHTTPRequestHandler):
    estado = None

    def responder(self, codigo, cuerpo, tipo="application/json; charset=utf-8"):
        datos = cuerpo if isinstance(cuerpo, bytes) else json.dumps(cuerpo, ensure_ascii=False).encode()
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0]

    def do_GET(self):
        h, p = self.host(), self.path.split("?")[0]
        if h == "registro.example" and p == API + "config":
            return self.responder(200, leer("config.json"))
        if h == "servidor.example" and p == "/api/sat/zonas.geojson":
            with open(os.path.join(DATOS, "zonas.geojson"), "rb") as f:
                return self.responder(200, f.read(), "application/geo+json")
        if h == "actualizaciones.example" and p == "/siat/version.json":
            with open(os.path.join(DATOS, APK), "rb") as f:
                sha = hashlib.sha256(f.read()).hexdigest()
            v = leer("version.json")
            v.update(url="https://actualizaciones.example/siat/" + APK, sha256=sha)
            return self.responder(200, v)
        if h == "actualizaciones.example" and p == "/siat/" + APK:
            with open(os.path.join(DATOS, APK), "rb") as f:
                return self.responder(200, f.read(), "application/vnd.android.package-archive")
        self.responder(404, {"error": "No encontrado"})

    def do_POST(self):
        largo = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(largo) or b"{}")
        except ValueError:
            return self.responder(400, {"error": "JSON inválido"})
        h, p = self.host(), self.path
        if h == "siat.example" and p in (API + "acuse", API + "estado"):
            with self.estado.lock:
                self.estado.datos["reportes"].append(dict(body, ruta=p[len(API):]))
                self.estado.guardar()
            return self.responder(200, {"ok": True})
        if h != "registro.example" or not p.startswith(API):
            return self.responder(404, {"error": "No encontrado"})
        ruta, install = p[len(API):], str(body.get("install_id", ""))
        if ruta == "consulta":
            return self.responder(200, {"trabajador": body.get("dni") in leer("trabajadores.json")})
        if ruta == "codigo-locador":
            return self.responder(200, {"valido": body.get("codigo") in leer("codigos.json")})
        if not install:
            return self.responder(400, {"error": "Falta install_id"})
        with self.estado.lock:
            datos = self.estado.datos
            previo = datos["registros"].get(install)
            autorizado = previo is None or previo["token"] == self.headers.get("X-SIAT-Token")
            if ruta == "token":
                datos["tokens"][install] = body.get("token")
            elif ruta == "registro":
                cfg = leer("config.json")
                if not cfg.get("activo"):
                    return self.responder(409, {"no_habilitado": True})
                error = validar(body, cfg) or (None if autorizado else "Token inválido")
                if error:
                    return self.responder(400 if autorizado else 403, {"error": error})
                token = previo["token"] if previo else secrets.token_hex(16)
                datos["registros"][install] = {"token": token, "form": body}
                self.estado.guardar()
                return self.responder(200, {"token": token, "dni_ult4": body["dni"][-4:]})
            elif ruta == "borrar":
                if previo is None:
                    return self.responder(404, {"error": "No hay un registro de esta instalación"})
                if not autorizado:
                    return self.responder(403, {"error": "Token inválido"})
                del datos["registros"][install]
            else:
                return self.responder(404, {"error": "No encontrado"})
            self.estado.guardar()
        self.responder(200, {"ok": True})

    def log_message(self, *args):
        pass


def main():
    global DATOS
    a = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    a.add_argument("--ip", default="127.0.0.1")
    a.add_argument("--puerto", type=int, default=443)
    a.add_argument("--estado", default="target/backend")
    a.add_argument("--datos", default=DATOS)
    a.add_argument("--solo-certificado", action="store_true", help="make the certificate and stop")
    args = a.parse_args()
    cert, key = certificado(args.estado)
    if args.solo_certificado:
        return
    DATOS = args.datos
    Manejador.estado = Estado(args.estado)
    srv = ThreadingHTTPServer((args.ip, args.puerto), Manejador)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    print(f"Servidor de prueba en https://{args.ip}:{args.puerto} ({', '.join(NOMBRES)})", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
