#!/usr/bin/env python3
"""Stand-in for the home-automation boxes (devices) and the maker's web service, which can't be had here.

Not the real servers: a small program that keeps their state in memory, starts from a seed file
(JSON, path on the command line) and answers what the app parses. It listens on 127.0.0.1 only:
the web service on port 80 (or --web-port), each box of the seed that has a "port" on that port.
A box without a port is reached only through the web service's vpncmd relay.

    python3 stubs/standin.py stubs/seed.json [--web-port 80]
"""
import json
import sys
import threading
import datetime
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs, unquote

LOCK = threading.Lock()


def errore(descrizione):
    return {"NumeroErrore": 1, "Descrizione": descrizione}


def elenco(key, items):
    """A list part of a reply; an empty list is left out, as the service does."""
    return {key: items} if items else {}


class State:
    def __init__(self, seed):
        self.boxes = seed["boxes"]
        self.users = seed["users"]
        self.links = seed.get("links", [])
        self.notifications = seed.get("notifications", [])
        self.activities = seed.get("activities", [])
        self.types = seed.get("notificationTypes", [])
        self.next_link = max([l["IDSchedaControlloNotificheUtenti"] for l in self.links] + [0]) + 1

    # ---- box ---------------------------------------------------------------------------
    def box(self, uid):
        return next((b for b in self.boxes if b["uid"] == uid), None)

    @staticmethod
    def control(box, cid):
        return next((c for c in box["controls"] if c["ID"] == str(cid)), None)

    def box_command(self, box, path):
        """Applies the parts of /arduino/INIZIO:0/.../FINE:0/ and returns the box's list."""
        parts = {}
        for part in unquote(path).split("/"):
            if ":" in part:
                key, value = part.split(":", 1)
                parts[key] = value
        if parts.get("CID") == "0" and "Temp" in box and "CN" in parts:
            codice = box["Temp"].get("D1", "").partition(";")[0]
            box["Temp"]["D1"] = codice + ";" + parts["CN"]
        elif "CID" in parts:
            c = self.control(box, parts["CID"])
            if c is None:
                return {"Root": {"Errori": errore("Controllo %s inesistente" % parts["CID"])}}
            tipo, _, nome = c["Desc"].partition(";")
            if "CN" in parts or "CT" in parts:
                c["Desc"] = parts.get("CT", tipo) + ";" + parts.get("CN", nome)
            if "CPS1" in parts:
                c["TTap"] = parts["CPS1"]
            if "CMP" in parts:
                c["Modif"] = parts["CMP"]
                if parts["CMP"] in ("21", "23"):
                    c["Stato"] = "1"
                elif parts["CMP"] in ("22", "24"):
                    c["Stato"] = "0"
                if "CSO" in parts:
                    c["Sosp"] = parts["CSO"]
                elif "CPI" in parts:
                    c["Sosp"] = parts["CPI"]
            if "CP" in parts and "CPN" in parts:
                records = [r for r in c["Prog"].split(";") if r]
                n = int(parts["CPN"])
                if 1 <= n <= len(records):
                    records[n - 1] = parts["CP"]
                else:
                    records.append(parts["CP"])
                c["Prog"] = "".join(r + ";" for r in records)
        return self.box_list(box)

    @staticmethod
    def box_list(box):
        now = datetime.datetime.now()
        data_ora = box.get("DataOra") or now.strftime("%m%y%d%H%M")
        cnt = [dict(c) for c in box["controls"]]
        root = {"P": box["P"], "Ultimo": {"DataOra": data_ora, "E": box.get("E", "0")},
                "CntElenco": {"Cnt": cnt[0] if len(cnt) == 1 else cnt}}
        for key in ("Temp", "Termo"):
            if key in box:
                root[key] = box[key]
        return {"Root": root}

    # ---- web service -------------------------------------------------------------------
    def user(self, **kw):
        return next((u for u in self.users if all(u[k] == v for k, v in kw.items())), None)

    def contact(self, cid):
        for u in self.users:
            for r in u["Recapiti"]:
                if r["IDUtenteRecapito"] == cid:
                    return r
        return None

    def id_scheda_controllo(self, box, control):
        return box["IDScheda"] * 100 + int(control["ID"])

    def find_control(self, id_scheda_controllo):
        for b in self.boxes:
            for c in b["controls"]:
                if self.id_scheda_controllo(b, c) == id_scheda_controllo:
                    return b, c
        return None, None

    def service(self, q):
        op = q.get("op", "")
        if op == "vpncmd":
            box = self.box(q.get("uidvpn", ""))
            if box is None:
                return {"Root": {"Errori": errore("Box %s non raggiungibile" % q.get("uidvpn", ""))}}
            return self.box_command(box, q.get("cmd", ""))
        if op == "datiutente":
            u = self.user(AccountUtente=q.get("accountutente", "").lower())
            if u is None:
                return {"DatiUtente": {"Errore": errore("Nessun utente con l'account %s" % q.get("accountutente", ""))}}
            return {"DatiUtente": {"CodiceUtente": u["CodiceUtente"], "AccountUtente": u["AccountUtente"]}}
        if op == "recapitoutenteaggiorna":
            r = self.contact(int(q.get("IDUtenteRecapito", "0")))
            if r is None:
                return {"RecapitoUtenteAggiorna": {"Errore": errore("Recapito inesistente")}}
            r["Attivo"] = q.get("operazione", "0")
            return {"RecapitoUtenteAggiorna": {"Esito": "OK"}}
        if op == "recapiticontrolloaggiorna":
            return {"ControlloRecapitiUtenteAggiorna": self.link(q)}
        box = self.box(q.get("url", "") + ":" + q.get("portanumero", ""))
        controllo = int(q.get("controllonumero", "0"))
        if op == "celetturelist":
            if box is None:
                return {"CELetture": {"Errore": errore("Box inesistente")}}
            return {"CELetture": {"Lettura": box.get("Letture", [])}}
        if op == "tiponotifichescheda":
            if box is None:
                return {"NotificheTipoElenco": {"Errore": errore("Box inesistente")}}
            tipi = {c["Desc"].split(";")[0] for c in box["controls"]
                    if controllo == 0 or c["ID"] == str(controllo)}
            return {"NotificheTipoElenco": {"NotificheTipo": [
                {"xDesNotifiche": t["xDesNotifiche"]} for t in self.types if t["IDTipoControllo"] in tipi]}}
        if op == "datielencocompleto":
            return {"Root": self.full_list(box, q.get("codiceutente", ""), controllo)}
        return {"Errore": errore("Operazione %s sconosciuta" % op)}

    def link(self, q):
        operazione = q.get("operazione", "")
        if operazione == "2":
            link_id = int(q.get("IDSchedaControlloNotificheUtenti", "0"))
            link = next((l for l in self.links if l["IDSchedaControlloNotificheUtenti"] == link_id), None)
            if link is None:
                return {"Errore": errore("Collegamento inesistente")}
            self.links.remove(link)
            return {"Esito": "OK"}
        if operazione == "1":
            box, control = self.find_control(int(q.get("IDSchedaControllo", "0")))
            contact_id = int(q.get("IDUtenteRecapito", "0"))
            if control is None or self.contact(contact_id) is None:
                return {"Errore": errore("Controllo o recapito inesistente")}
            self.links.append({"IDSchedaControlloNotificheUtenti": self.next_link, "box": box["uid"],
                               "ID": control["ID"], "IDUtenteRecapito": contact_id})
            self.next_link += 1
            return {"Esito": "OK"}
        return {"Errore": errore("Operazione %s sconosciuta" % operazione)}

    def full_list(self, box, codice, controllo):
        if box is None:
            e = {"Errore": errore("Box inesistente")}
            return {"DatiScheda": {}, "Notifiche": e, "Attivita": e, "RecapitiUtente": e, "ControlloRecapitiUtente": e}
        u = self.user(CodiceUtente=codice)
        scheda = {"UltimoAggiornamentoOK_Scheda": datetime.datetime.now().strftime("%d/%m/%Y %H.%M"),
                  "AccountUtente": u["AccountUtente"] if u else ""}
        scope = lambda e: e["box"] == box["uid"] and (controllo == 0 or e["ID"] == str(controllo))
        root = {"DatiScheda": scheda,
                "Notifiche": elenco("Notifica", [n for n in self.notifications if scope(n)]),
                "Attivita": elenco("Attivita", [a for a in self.activities if scope(a)])}
        if controllo == 0:
            root["RecapitiUtente"] = elenco("Recapito", u["Recapiti"]) if u else {"Errore": errore("Utente inesistente")}
            return root
        c = self.control(box, controllo)
        if c is None or u is None:
            root["ControlloRecapitiUtente"] = {"Errore": errore("Controllo o utente inesistente")}
            return root
        scheda["ControlloDescrizione"] = c["Desc"].partition(";")[2]
        scheda["NotificheAttive"] = c.get("NotificheAttive", 1)
        righe = []
        for r in u["Recapiti"]:
            link = next((l for l in self.links if l["box"] == box["uid"] and l["ID"] == c["ID"]
                         and l["IDUtenteRecapito"] == r["IDUtenteRecapito"]), None)
            righe.append(dict(r, RecapitoAttivo=r["Attivo"], IDSchedaControllo=self.id_scheda_controllo(box, c),
                              IDSchedaControlloNotificheUtenti=link["IDSchedaControlloNotificheUtenti"] if link else 0))
        root["ControlloRecapitiUtente"] = elenco("ControlloRecapito", righe)
        return root


def handler(state, box=None):
    class Handler(BaseHTTPRequestHandler):
        def answer(self):
            url = urlparse(self.path)
            with LOCK:
                if box is not None:
                    reply = state.box_command(box, url.path) if url.path.startswith("/arduino") else None
                else:
                    q = {k: v[0] for k, v in parse_qs(url.query).items()}
                    reply = state.service(q) if url.path == "/Servizi/PageServices.aspx" else None
            if reply is None:
                self.send_error(404)
                return
            body = json.dumps(reply).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        do_GET = do_POST = answer

        def log_message(self, *args):
            pass
    return Handler


def main(argv):
    web_port = int(argv[argv.index("--web-port") + 1]) if "--web-port" in argv else 80
    with open(argv[1], encoding="utf-8") as f:
        state = State(json.load(f))
    servers = [ThreadingHTTPServer(("127.0.0.1", web_port), handler(state))]
    servers += [ThreadingHTTPServer(("127.0.0.1", b["port"]), handler(state, b)) for b in state.boxes if b.get("port")]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("stand-in ready", flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main(sys.argv)
