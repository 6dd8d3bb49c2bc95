#!/usr/bin/env python3
"""Stand-in for the app's backend: a small local server that answers the app's requests from
stubs/data.json plus in-memory state (users, sessions, favourites, redemptions). It is not the
real service; every process starts from a fresh copy of data.json.

Start:  python3 stubs/server.py [--port N] [--data PATH]
Listens on 127.0.0.1 only (default port 8765, matching R.string.app_url http://127.0.0.1:8765/).
GET / is a connectivity check, GET /img/<x>.png a placeholder image. Every app call is
POST /<path> with a form field "json" holding a JSON object (parameters plus "token");
the reply is {"status":1,...} or {"status":0,"error":"..."}.
"""
import argparse
import datetime
import json
import math
import os
import random
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

BAD_SESSION = "Sesión inválida. Vuelve a iniciar sesión."
BAD_REQUEST = "Solicitud inválida."
NO_EVENT = "El evento no existe."
NOT_ALLOWED = "No estás habilitado para canjear esta entrada. Comunícate con el Call Center."
DISCLAIMER = "Presenta este código junto a tu cédula en el acceso. La entrada es personal e intransferible."


class Fail(Exception):
    """Raised by handlers to answer {"status":0,"error":message}."""


def make_png(w=32, h=32, rgb=(0, 82, 155)):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class State:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        self.events = {e["eid"]: e for e in d["events"]}
        self.accounts = d["accounts"]
        self.cities, self.venues = d["cities"], d["venues"]
        self.help = {"ayuda": d["ayuda"], "como_comprar": d["como_comprar"]}
        self.users = []          # user dicts
        self.tokens = {}         # token -> user
        self.redeemed = {}       # (eid, member id) -> chosen option caption
        self.codes = set()       # every ticket code handed out
        self.lock = threading.Lock()


# ---- helpers -------------------------------------------------------------------------------

def txt(p, key):
    v = p.get(key)
    return "" if v is None else str(v).strip()


def num(p, key, kind=int):
    try:
        v = p[key]
        if isinstance(v, bool):
            raise ValueError
        return kind(v)
    except (KeyError, TypeError, ValueError):
        raise Fail(BAD_REQUEST)


def find_user(s, key, value):
    return next((u for u in s.users if value and u[key] == value), None)


def public_event(e, host):
    out = {k: v for k, v in e.items() if k not in ("encoding", "redeem_options")}
    out["img_src"] = "http://%s/img/%d.png" % (host, e["eid"])
    return out


def get_event(s, p):
    e = s.events.get(num(p, "eid"))
    if not e:
        raise Fail(NO_EVENT)
    return e


def redeem_event(s, p):
    e = get_event(s, p)
    if e["type"] != 1:
        raise Fail("Este evento no admite canjes.")
    return e


def account_for(s, u, eid):
    a = s.accounts.get(u["ci"])
    return a if a and eid in a["eids"] else None


def new_code(s, encoding):
    while True:
        if encoding == "QR_CODE":
            code = "TK-" + secrets.token_hex(6).upper()
        else:
            code = "".join(random.choice("0123456789") for _ in range(11 if encoding == "UPC_A" else 12))
        if code not in s.codes:
            s.codes.add(code)
            return code


def km(lat1, lon1, lat2, lon2):
    r = math.radians
    a = (math.sin(r(lat2 - lat1) / 2) ** 2
         + math.cos(r(lat1)) * math.cos(r(lat2)) * math.sin(r(lon2 - lon1) / 2) ** 2)
    return 12742 * math.asin(math.sqrt(a))


def session(s, u):
    token = secrets.token_hex(16)
    s.tokens[token] = u
    return {"token": token, "data": {"username": u["firstname"] + " " + u["lastname"],
                                     "email": u["email"], "ci": u["ci"]}}


# ---- users ---------------------------------------------------------------------------------

def registro(s, p, u, host):
    fields = {k: txt(p, k) for k in ("firstname", "lastname", "email", "ci", "phone", "password")}
    if not all(fields.values()):
        raise Fail("Completa todos los campos para registrarte.")
    fields["email"] = fields["email"].lower()
    if find_user(s, "email", fields["email"]):
        raise Fail("El email ya está registrado.")
    if find_user(s, "ci", fields["ci"]):
        raise Fail("La cédula ya está registrada.")
    uid = txt(p, "uid")
    if find_user(s, "uid", uid):
        raise Fail("Esta cuenta de Facebook ya está registrada.")
    fields.update(uid=uid, address="", pin="%04d" % random.randrange(10000), favs=[], details={})
    s.users.append(fields)
    return {"error": "Registro exitoso. Ya puedes ingresar con tu email y contraseña."}


def login(s, p, u, host):
    u = find_user(s, "email", txt(p, "email").lower())
    if not u or u["password"] != txt(p, "password"):
        raise Fail("Email o contraseña incorrectos.")
    return session(s, u)


def login_facebook(s, p, u, host):
    u = find_user(s, "uid", txt(p, "uid"))
    if not u:
        raise Fail("No encontramos una cuenta asociada a tu Facebook. Completa el registro para continuar.")
    return session(s, u)


def reset_password(s, p, u, host):
    u = find_user(s, "ci", txt(p, "ci"))
    if not u:
        raise Fail("No existe un usuario registrado con esa cédula.")
    print("reset password: a mail would be sent to %s" % u["email"], file=sys.stderr)
    return {}


def user_data(s, p, u, host):
    return {"data": {k: u[k] for k in ("firstname", "lastname", "email", "ci", "phone", "address")}}


def update_user(s, p, u, host):
    d = p.get("data")
    password = txt(d, "password") if isinstance(d, dict) else ""
    if not password:
        raise Fail("La contraseña no puede estar vacía.")
    u["password"] = password
    return {}


def my_pin(s, p, u, host):
    return {"pin": u["pin"]}


# ---- events, favourites, help --------------------------------------------------------------

def event_list(s, p, u, host):
    return {"data": [public_event(e, host) for e in s.events.values()]}


def events_by_category(s, p, u, host):
    cat = num(p, "category")
    return {"data": [public_event(e, host) for e in s.events.values() if e["category"] == cat]}


def set_favorite(s, p, u, host):
    eid = get_event(s, p)["eid"]
    if eid not in u["favs"]:
        u["favs"].append(eid)
    return {}


def get_favorites(s, p, u, host):
    return {"data": [public_event(s.events[eid], host) for eid in u["favs"]]}


def delete_favorite(s, p, u, host):
    eid = num(p, "eid")
    if eid not in u["favs"]:
        raise Fail("El evento no está en tus favoritos.")
    u["favs"].remove(eid)
    return {}


def help_list(name):
    return lambda s, p, u, host: {"data": s.help[name]}


# ---- sales points --------------------------------------------------------------------------

def cities(s, p, u, host):
    return {"data": s.cities}


def venues_by_city(s, p, u, host):
    city = num(p, "city")
    return {"data": [v for v in s.venues if v["city"] == city]}


def venues_near_me(s, p, u, host):
    lat, lon = num(p, "lat", float), num(p, "lon", float)
    near = sorted((km(lat, lon, v["lat"], v["lon"]), i) for i, v in enumerate(s.venues))
    return {"data": [s.venues[i] for d, i in near if d <= 50]}


# ---- redemption ----------------------------------------------------------------------------

def redeem_info(s, p, u, host):
    e = redeem_event(s, p)
    eid = e["eid"]
    a = account_for(s, u, eid)
    members = []
    for m in (a["members"] if a else []):
        sector = s.redeemed.get((eid, m["id"]))
        members.append({"id": m["id"], "caption": m["caption"],
                        "status": int(sector is not None), "sector": sector or ""})
    if not a:
        status = {"status": 0, "caption": NOT_ALLOWED}
    elif all(m["status"] for m in members):
        status = {"status": 2, "caption": "Ya canjeaste todas tus entradas."}
    else:
        status = {"status": 1, "caption": "Puedes canjear tus entradas."}
    data = {"redeem_status": status, "redeem_options": e["redeem_options"], "redeem_members": members,
            "redeem_pin": {"status": 1, "caption": "Ingresa tu PIN"}}
    if eid in u["details"]:
        data["redeem_details"] = u["details"][eid]
    return {"data": data}


def redeem(s, p, u, host):
    e = redeem_event(s, p)
    eid = e["eid"]
    a = account_for(s, u, eid)
    if not a:
        raise Fail(NOT_ALLOWED)
    sector = "General"
    if e["redeem_options"]:
        opt = next((o for o in e["redeem_options"] if o["id"] == p.get("redeem_options")), None)
        if not opt:
            raise Fail("Selecciona una opción válida.")
        sector = opt["caption"]
    if txt(p, "redeem_pin") == "":
        raise Fail("Debes ingresar tu PIN.")
    if txt(p, "redeem_pin") != u["pin"]:
        raise Fail("El PIN ingresado es incorrecto.")
    ids = p.get("redeem_members")
    ids = [ids] if isinstance(ids, int) else ids
    if not isinstance(ids, list) or not ids:
        raise Fail("Selecciona al menos una persona.")
    mine = {m["id"]: m for m in a["members"]}
    chosen = []
    for i in ids:
        m = mine.get(i) if isinstance(i, int) and not isinstance(i, bool) else None
        if not m:
            raise Fail("La persona seleccionada no pertenece a tu cuenta.")
        if (eid, m["id"]) in s.redeemed:
            raise Fail("%s ya canjeó su entrada." % m["caption"])
        if m not in chosen:
            chosen.append(m)
    details = u["details"].setdefault(eid, {"eid": eid, "title": e["name"], "disclaimer": DISCLAIMER,
                                            "tickets": []})
    for m in chosen:
        s.redeemed[(eid, m["id"])] = sector
        code = new_code(s, e["encoding"])
        details["tickets"].append({"member": m["caption"], "ci": m["ci"], "selected_option": sector,
                                   "code": code, "encoding": e["encoding"], "used": 0, "show": code})
    expires = datetime.datetime.now() + datetime.timedelta(days=30)
    details["expiration"] = expires.strftime("%Y/%m/%d %H:%M")
    return {"data": {"redeem_status": {"status": 2, "caption": "Canje realizado."}, "redeem_details": details}}


def redeemed_codes(s, p, u, host):
    return {"data": list(u["details"].values())}


PUBLIC = {"usuarios/registro", "usuarios/login", "usuarios/LoginWithfacebook", "usuarios/resetpassword"}
ROUTES = {
    "usuarios/registro": registro,
    "usuarios/login": login,
    "usuarios/LoginWithfacebook": login_facebook,
    "usuarios/resetpassword": reset_password,
    "usuarios/getUserData": user_data,
    "usuarios/UpdateUserInfo": update_user,
    "usuarios/GetMyPIN": my_pin,
    "eventos/geteventlist": event_list,
    "eventos/GetEventsListByCategory": events_by_category,
    "favoritos/SetUserFavorite": set_favorite,
    "favoritos/GetUserFavorites": get_favorites,
    "favoritos/DeleteUserFavorite": delete_favorite,
    "ayuda": help_list("ayuda"),
    "como_comprar": help_list("como_comprar"),
    "puntos_de_venta/GetVenuesCities": cities,
    "puntos_de_venta/GetVenuesNearByCity": venues_by_city,
    "puntos_de_venta/GetVenuesNearMe": venues_near_me,
    "canjes/redeemcodeinfo": redeem_info,
    "canjes/RedeemCodeForUser": redeem,
    "canjes/GetRedeemedCodes": redeemed_codes,
}


def handle(s, path, body, host, charset):
    fn = ROUTES.get(path)
    if not fn:
        raise Fail("Servicio desconocido: %s" % path)
    try:
        form = parse_qs(body.decode("ascii"), strict_parsing=True, encoding=charset, errors="strict")
        p = json.loads(form["json"][0])
    except (LookupError, ValueError):
        raise Fail(BAD_REQUEST)
    if not isinstance(p, dict):
        raise Fail(BAD_REQUEST)
    with s.lock:
        u = None
        if path not in PUBLIC:
            u = s.tokens.get(p.get("token")) if isinstance(p.get("token"), str) else None
            if not u:
                raise Fail(BAD_SESSION)
        return fn(s, p, u, host)


class Handler(BaseHTTPRequestHandler):
    state = None
    png = make_png()

    def send(self, body, ctype, code=200):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/":
            self.send(b"backend stand-in ok\n", "text/plain")
        elif path.startswith("/img/") and path.endswith(".png"):
            self.send(self.png, "image/png")
        else:
            self.send(b"not found\n", "text/plain", 404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
        # The app's form names no charset and is ISO-8859-1 then (the HTTP client's default).
        charset = self.headers.get_content_charset("iso-8859-1")
        try:
            out = dict(handle(self.state, self.path.split("?")[0].lstrip("/"), body, host, charset), status=1)
        except Fail as e:
            out = {"status": 0, "error": str(e)}
        self.send(json.dumps(out, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend (not the real service).")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    Handler.state = State(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend stand-in listening on http://127.0.0.1:%d/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
