#!/usr/bin/env python3
"""Stand-in for the event's server that MikLead2Go talks to; the real one can't be had here.

It serves the app's seven web services (ws_*.asp) on http://127.0.0.1:<port>/ with the data of
event_data.json beside it. Changes (leads, contact data, badges) live in memory while it runs.

    python3 stubs/event_server.py [port]      (port 8080 unless given, which defUrl points at)
"""
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'event_data.json')
SESSION_COOKIE = 'ASPSESSIONIDMIKLEAD'

with open(DATA_FILE, encoding='utf-8') as f:
    DATA = json.load(f)
SESSIONS = {}  # cookie value -> {'account': ..., 'hotspot': ...}
LEADS = {}     # (hotspot id, visitor id) -> {'Rating', 'Freitext', 'Werte', 'Zeit', 'MitarbeiterId'}
LOCK = threading.Lock()


def find(items, key, value):
    return next((item for item in items if item[key] == value), None)


def error(text):
    return {'Fehler': {'Text': text}}


def person_fields(visitor, *fields):
    return {field: visitor[field] for field in fields}


def login(form):
    account = next((a for a in DATA['accounts']
                    if a['Kennung'] == form.get('Kennung') and a['Passwort'] == form.get('Passwort')), None)
    hotspot = find(DATA['hotspots'], 'Id', form.get('HotspotId'))
    if account is None or hotspot is None:
        return error('Kennung, Passwort oder Hotspot falsch'), None
    if form.get('EventId', DATA['EventId']) != DATA['EventId']:
        return error('Unbekannte Veranstaltung'), None
    token = secrets.token_hex(12)
    SESSIONS[token] = {'account': account, 'hotspot': hotspot}
    rights = person_fields(account, 'PersonId', 'Empfang', 'Suche', 'Zuordnung')
    return {'Erfolg': rights}, '%s=%s; path=/' % (SESSION_COOKIE, token)


def search(query, session):
    if 'KdNummer' in query:
        number = query['KdNummer']
        hits = [v for v in DATA['visitors'] if number and number in (v['RfId'], v['Nummer'])]
    else:
        name = query.get('KdName', '').lower()
        hits = [v for v in DATA['visitors']
                if name in ('%s %s' % (v['Vorname'], v['Nachname'])).lower()
                or name in ('%s, %s' % (v['Nachname'], v['Vorname'])).lower()]
    return {'Daten': [person_fields(v, 'PersonId', 'RfId', 'Titel', 'Nachname', 'Vorname', 'Firma') for v in hits]}


def hotspot_form(query, session):
    hotspot = find(DATA['hotspots'], 'Id', query.get('spotId'))
    visitor = find(DATA['visitors'], 'PersonId', query.get('PersonId'))
    if hotspot is None or visitor is None:
        return error('Hotspot oder Besucher unbekannt')
    lead = LEADS.get((hotspot['Id'], visitor['PersonId']), {})
    values = lead.get('Werte', {})
    topics = [dict(topic, Wert=values.get(topic['Id'], '')) for topic in hotspot['Themen']]
    return {'Besucher': person_fields(visitor, 'Anrede', 'Titel', 'Vorname', 'Nachname', 'Firma', 'EMail',
                                      'Mobil', 'Telefon', 'PLZ', 'Ort', 'Strasse'),
            'Rating': lead.get('Rating', '0'), 'Freitext': lead.get('Freitext', ''), 'Themen': topics}


def save_lead(form, session):
    hotspot = find(DATA['hotspots'], 'Id', form.get('spotId'))
    visitor = find(DATA['visitors'], 'PersonId', form.get('BesucherId'))
    if hotspot is None or visitor is None:
        return error('Hotspot oder Besucher unbekannt')
    values = {t['Id']: form['wahl' + t['Id']] for t in hotspot['Themen'] if 'wahl' + t['Id'] in form}
    LEADS[(hotspot['Id'], visitor['PersonId'])] = {
        'Rating': form.get('rating', '0'), 'Freitext': form.get('Freitext', ''), 'Werte': values,
        'Zeit': time.strftime('%Y-%m-%dT%H:%M'), 'MitarbeiterId': form.get('MitarbeiterId')}
    return {'Erfolg': {'Text': 'Gespeichert'}}


def update_contact(form, session):
    visitor = find(DATA['visitors'], 'PersonId', form.get('BesucherId'))
    if visitor is None:
        return error('Besucher unbekannt')
    if form.get('Email'):
        visitor['EMail'] = form['Email']
    if form.get('Telefon'):
        visitor['Telefon'] = form['Telefon']
    return {'Erfolg': {}}


def assign_badge(form, session):
    visitor = find(DATA['visitors'], 'PersonId', form.get('BesucherId'))
    if visitor is None:
        return error('Besucher unbekannt')
    field, code = ('RfId', form.get('RfidCode')) if 'RfidCode' in form else ('Nummer', form.get('Nummer'))
    if not code:
        return error('Kein Ausweis angegeben')
    holder = find(DATA['visitors'], field, code)
    if holder is not None and holder is not visitor:
        return error('Ausweis %s gehört schon %s %s' % (code, holder['Vorname'], holder['Nachname']))
    visitor[field] = code
    return {'Erfolg': {'Text': 'Ausweis zugeordnet'}}


def visitor_list(query, session):
    spot = session['hotspot']['Id']
    leads = sorted(((lead['Zeit'], pid) for (hotspot, pid), lead in LEADS.items() if hotspot == spot), reverse=True)
    rows = []
    for zeit, pid in leads:
        row = person_fields(find(DATA['visitors'], 'PersonId', pid), 'PersonId', 'Anrede', 'Titel', 'Nachname',
                            'Vorname', 'Firma')
        row['Zeit'] = zeit
        rows.append(row)
    return {'Daten': rows}


# path -> (method, charset of the query or form, handler)
SERVICES = {
    '/ws_perssuche.asp': ('GET', 'cp1252', search),
    '/ws_hotspot.asp': ('GET', 'cp1252', hotspot_form),
    '/ws_hotspot2.asp': ('POST', 'utf-8', save_lead),
    '/ws_persaktualisieren.asp': ('POST', 'utf-8', update_contact),
    '/ws_perszuord.asp': ('POST', 'iso-8859-1', assign_badge),
    '/ws_besucherliste.asp': ('GET', 'cp1252', visitor_list),
}


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.handle_call('GET')

    def do_POST(self):
        self.handle_call('POST')

    def params(self, method, charset):
        if method == 'GET':
            raw = urlsplit(self.path).query
        else:
            raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('latin-1')
        # Each name's last value; ThemenList, the only repeated one, is not needed.
        return {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True, encoding=charset).items()}

    def session(self):
        for pair in (self.headers.get('Cookie') or '').split(';'):
            name, _, value = pair.strip().partition('=')
            if name == SESSION_COOKIE and value in SESSIONS:
                return SESSIONS[value]
        return None

    def handle_call(self, method):
        path = urlsplit(self.path).path
        cookie = None
        with LOCK:
            if path == '/ws_anmeldung.asp' and method == 'POST':
                reply, cookie = login(self.params(method, 'utf-8'))
                charset = 'utf-8'
            elif path in SERVICES and SERVICES[path][0] == method:
                _, form_charset, service = SERVICES[path]
                session = self.session()
                params = self.params(method, form_charset)
                reply = service(params, session) if session else error('Keine gültige Sitzung')
                charset = 'cp1252'
            else:
                self.send_error(404)
                return
        body = json.dumps(reply, ensure_ascii=False).encode(charset)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=' + charset)
        self.send_header('Content-Length', str(len(body)))
        if cookie:
            self.send_header('Set-Cookie', cookie)
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('Event server stand-in on http://127.0.0.1:%d/' % port)
    server.serve_forever()
