#!/usr/bin/env python3
"""Stand-in for the business's back office, which can't be had here: the server function that the
app's Api.llamar POSTs to (one JSON object a call, the action named by its key, the session token
as its value) and the web that serves version.json.

Usage: servidor.py PORT [DATA]   (PORT 0 takes a free port; the bound port is printed first)
It loads its business, drivers, PINs, orders, PIN window and published version from DATA
(stubs/datos.json by default) and keeps every change in memory. GET /estado shows that state.
"""
import base64, binascii, json, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

datos = json.loads(Path(sys.argv[2] if len(sys.argv) > 2 else Path(__file__).with_name("datos.json")).read_text("utf-8"))
sesiones = {}   # token -> {"chofer": id, "verificado": time of the last right PIN}
fallos = {}     # chofer id -> [wrong PINs in a row, blocked until]
puntos = {}     # chofer id -> points received from the route service


def chofer(cid):
    return next((c for c in datos["choferes"] if c["id"] == cid), None)


def probar_pin(c, pin):
    """None when the PIN is right, else the error to answer."""
    f = fallos.setdefault(c["id"], [0, 0])
    if f[1] > time.time():
        return "pin_bloqueado"
    if pin == c["pin"]:
        fallos[c["id"]] = [0, 0]
        return None
    f[0] += 1
    if f[0] >= datos["intentos_max"]:
        fallos[c["id"]] = [0, time.time() + datos["bloqueo_seg"]]
        return "pin_bloqueado"
    return "PIN incorrecto"


def entrar(q):
    if q.get("codigo") != datos["negocio"]["codigo"]:
        return 404, {"error": "Ese código no es de ningún negocio."}
    neg = {"nombre": datos["negocio"]["nombre"]}
    if "empleado" not in q:
        neg["choferes"] = [{"id": c["id"], "nombre": c["nombre"]} for c in datos["choferes"]]
        return 200, {"tipo": "negocio", "negocio": neg}
    c = chofer(q["empleado"])
    if c is None:
        return 404, {"ok": False, "error": "Ese chofer no existe."}
    error = probar_pin(c, str(q.get("pin")))
    if error:
        return 401, {"ok": False, "error": error}
    token = secrets.token_hex(16)
    sesiones[token] = {"chofer": c["id"], "verificado": time.time()}
    return 200, {"ok": True, "token": token, "negocio": neg}


def png_valido(firma):
    prefijo = "data:image/png;base64,"
    try:
        return firma.startswith(prefijo) and base64.b64decode(firma[len(prefijo):], validate=True)[:8] == b"\x89PNG\r\n\x1a\n"
    except (binascii.Error, ValueError):
        return False


def con_sesion(accion, q):
    s = sesiones.get(q[accion])
    if s is None:
        return 401, {"error": "Sesión cerrada. Entra otra vez."}
    if accion == "salir":
        del sesiones[q[accion]]
        return 200, {"ok": True}
    vencido = time.time() - s["verificado"] > datos["ventana_seg"]
    mios = [p for p in datos["pedidos"] if p["chofer"] == s["chofer"]]
    if accion == "desbloquear":
        error = probar_pin(chofer(s["chofer"]), str(q.get("pin")))
        if error:
            return 403, {"error": error}
        s["verificado"] = time.time()
        return 200, {"ok": True}
    if vencido:
        return 403, {"error": "pin_invalido", "pedirPin": True}
    if accion == "mi_dia":
        return 200, {"ok": True, "pedidos": [{k: v for k, v in p.items() if k not in ("chofer", "entrega")} for p in mios]}
    if accion == "puntos":
        lista = q.get("lista") or []
        if not all(isinstance(x.get("lat"), (int, float)) and isinstance(x.get("lng"), (int, float)) for x in lista):
            return 400, {"error": "Punto sin lat o lng."}
        puntos.setdefault(s["chofer"], []).extend(lista)
        return 200, {"ok": True, "guardados": len(lista)}
    # entregar
    p = next((p for p in mios if p["numero"] == str(q.get("pedido"))), None)
    if p is None:
        return 404, {"error": "Ese pedido no es tuyo."}
    if p["estado"] == "entregado":
        return 409, {"error": "Ese pedido ya se entregó."}
    if not str(q.get("recibio", "")).strip() or not png_valido(str(q.get("firma", ""))):
        return 400, {"error": "Falta el nombre o la firma."}
    p.update(estado="entregado", metodo="firma", entrega={k: q.get(k) for k in ("recibio", "firma", "modo", "cobro", "metodo", "lat", "lng", "aparato")})
    if q.get("cobro"):
        p["cobrado"] = True
    return 200, {"ok": True}


class Manejador(BaseHTTPRequestHandler):
    def responder(self, codigo, cuerpo):
        b = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        ruta = self.path.split("?")[0]
        if ruta == "/version.json":
            v = dict(datos["version"])
            v["apk"] = f"http://{self.headers['Host']}{v['apk']}"
            return self.responder(200, v)
        if ruta == "/estado":
            return self.responder(200, {"sesiones": len(sesiones), "pedidos": datos["pedidos"], "puntos": puntos})
        self.responder(404, {"error": "No existe."})

    def do_POST(self):
        try:
            q = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.responder(400, {"error": "JSON no válido."})
        accion = next((a for a in ("salir", "desbloquear", "mi_dia", "puntos", "entregar") if a in q), None)
        if accion:
            return self.responder(*con_sesion(accion, q))
        if "entrar" in q:
            return self.responder(*entrar(q))
        self.responder(400, {"error": "Acción desconocida."})

    def log_message(self, *args):
        pass


servidor = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Manejador)
print(servidor.server_address[1], flush=True)
servidor.serve_forever()
