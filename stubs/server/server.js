// Stand-in for the company's server (HTTP /api/mobile/* and the Socket.IO device channel), its
// licence server (activateDevice always refuses), the COVID certificate gateway and the SMTP host
// that takes crash-report mail. Usage: node server.js <port> [covidPort] [smtpPort]
// The COVID gateway speaks https with the self-signed certificate of gateway.example beside this file.
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const { SMTPServer } = require('smtp-server');

const PORT = Number(process.argv[2] || process.env.PORT || 8080);
const COVID_PORT = Number(process.argv[3] || process.env.COVID_PORT || 0);
const SMTP_PORT = Number(process.argv[4] || process.env.SMTP_PORT || 2525);
const TOKEN_TTL_MS = Number(process.env.TOKEN_TTL_MS || 3600000);
const data = JSON.parse(fs.readFileSync(process.env.DATA_FILE || path.join(__dirname, 'data.json'), 'utf8'));

const tokens = new Map();   // token -> {deviceId, expires}
const sockets = new Map();  // deviceId -> socket
const attendance = [];
const snapshots = [];
const mails = [];

function log(...args) {
    console.log(new Date().toISOString(), ...args);
}

function short(obj) {
    const s = JSON.stringify(obj);
    return s && s.length > 300 ? s.slice(0, 300) + '...' : s;
}

function md5(text) {
    return crypto.createHash('md5').update(text, 'utf8').digest('hex');
}

function companyUsers(companyId) {
    return data.users.filter(u => String(u.companyId) === String(companyId));
}

// Same order as the app's local lookup: cardNum, then mdbPin "ID-PIN", then qrCodeId (= Userid)
function findUser(companyId, rec) {
    const users = companyUsers(companyId);
    if (rec.cardNum != null) {
        return users.find(u => u.Cardnum === String(rec.cardNum));
    }
    if (rec.mdbPin != null) {
        const parts = String(rec.mdbPin).split('-');
        return users.find(u => u.mdbId === parts[0] && u.mdbPin === parts[1]);
    }
    if (rec.qrCodeId != null && rec.qrCodeId !== -1) {
        return users.find(u => u.Userid === Number(rec.qrCodeId));
    }
    return undefined;
}

function keepAttendance(deviceId, companyId, rec, user, via) {
    const i = attendance.findIndex(a => a.deviceId === deviceId && a.record.Logid === rec.Logid);
    const entry = { via, deviceId, companyId, userId: user ? user.Userid : null, receivedAt: Date.now(), record: rec };
    if (i >= 0) {
        attendance[i] = entry;
    } else {
        attendance.push(entry);
    }
}

function keepSnapshot(deviceId, companyId, snap, via) {
    const ok = typeof snap.data === 'string' && typeof snap.checksum === 'string' && md5(snap.data) === snap.checksum.toLowerCase();
    const record = Object.assign({}, snap, { data: undefined, dataLength: snap.data ? snap.data.length : 0 });
    snapshots.push({ via, deviceId, companyId, checksumOk: ok, receivedAt: Date.now(), record });
    return ok;
}

function reply(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
}

function tokenDevice(req) {
    const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const t = m && tokens.get(m[1]);
    if (!t) {
        return null;
    }
    if (t.expires < Date.now()) {
        tokens.delete(m[1]);
        return null;
    }
    return t.deviceId;
}

const methods = {
    activateDevice: () => [200, { error: true }],

    getMobileToken: (body) => {
        const dev = data.devices[body.mobileUID];
        if (!dev || dev.token === false) {
            return [200, { result: {} }];
        }
        const token = crypto.randomBytes(24).toString('hex');
        tokens.set(token, { deviceId: body.mobileUID, expires: Date.now() + TOKEN_TTL_MS });
        return [200, { result: { status: 200, jwtToken: token } }];
    },

    // {deviceId}, {mobileUID} or {companyId, rb}: rb asks for the entries after that rb
    getCompanyConfig: (body, c) => [200, { result: c.company.configs.filter(e => e.rb > (Number(body.rb) || 0)) }],

    getCompanyAdminCards: (body, c) => [200, { status: 200, result: c.company.configs.filter(e => e.configName === 'adminCard1' || e.configName === 'adminCard2') }],

    getAttendanceStatuses: (body, c) => [200, { status: 200, result: c.company.statuses }],

    getAttendanceStatusesPlace: (body, c) => [200, {
        status: 200,
        result: Object.keys(c.company.statusPlaces).map(p => ({ statusPlace: Number(p), statusValue: c.company.statusPlaces[p] }))
    }],

    getLocations: (body, c) => [200, { result: c.company.locations }],

    saveAttendance: (body, c) => {
        const user = findUser(c.companyId, body);
        if (!user) {
            return [505, { status: 505, error: 'User not found' }];
        }
        if (!user.active) {
            return [505, { status: 505, error: 'User not active' }];
        }
        keepAttendance(c.deviceId, c.companyId, body, user, 'saveAttendance');
        return [200, {
            status: 200,
            id: body.Logid,
            user: { id: user.Userid, firstName: user.Name, cardnumMobile: user.Cardnum, mdbId: user.mdbId, mdbPin: user.mdbPin, updateTime: user.updateTime }
        }];
    },

    saveFailedAttendance: (body, c) => {
        const ids = [];
        for (const rec of body.data || []) {
            keepAttendance(c.deviceId, c.companyId, rec, findUser(c.companyId, rec), 'saveFailedAttendance');
            ids.push(rec.Logid);
        }
        return [200, { status: 200, ids }];
    },

    saveSnapshoot: (body, c) => [200, { status: 200, checksum: keepSnapshot(c.deviceId, c.companyId, body, 'saveSnapshoot') }],

    saveFailedSnapshoots: (body, c) => {
        const ids = [];
        for (const snap of body.data || []) {
            if (keepSnapshot(c.deviceId, c.companyId, snap, 'saveFailedSnapshoots')) {
                ids.push(snap.rb);
            }
        }
        return [200, { status: 200, ids }];
    }
};

function mobile(method, body, req) {
    if (!methods[method]) {
        return [404, { status: 404, error: 'Unknown method ' + method }];
    }
    if (method === 'activateDevice' || method === 'getMobileToken') {
        return methods[method](body);
    }
    const tokenDev = tokenDevice(req);
    if (!tokenDev) {
        return [401, { status: 401, error: 'Invalid or expired token' }];
    }
    const named = body.deviceId || body.mobileUID;
    const deviceId = data.devices[named] ? named : tokenDev;
    const companyId = data.devices[deviceId].companyId;
    return methods[method](body, { deviceId, companyId, company: data.companies[companyId] });
}

function covid(body) {
    return [200, data.covid[body.code] || { certValid: false }];
}

function control(req, route, body) {
    if (req.method === 'GET' && route === 'state') {
        return [200, { connected: [...sockets.keys()], attendance, snapshots, mails, users: data.users }];
    }
    if (route === 'push') {
        let payload = body.data;
        if (body.event === 'userDataChange' && payload) {
            // A pushed user change is also the server's data from now on, connected or not
            const i = data.users.findIndex(u => u.Userid === payload.Userid);
            payload = Object.assign({}, i >= 0 ? data.users[i] : {}, { updateTime: Date.now() }, payload);
            if (i >= 0) {
                data.users[i] = payload;
            } else {
                data.users.push(payload);
            }
        }
        const socket = sockets.get(body.deviceId);
        if (!socket) {
            return [404, { ok: false, error: 'Device not connected', data: payload }];
        }
        if (payload === undefined) {
            socket.emit(body.event);
        } else {
            socket.emit(body.event, payload);
        }
        log('SOCKET emit', body.event, 'to', body.deviceId, short(payload));
        return [200, { ok: true, data: payload }];
    }
    if (route === 'disconnect') {
        const socket = sockets.get(body.deviceId);
        if (!socket) {
            return [404, { ok: false, error: 'Device not connected' }];
        }
        socket.disconnect(true);
        return [200, { ok: true }];
    }
    if (route === 'expireTokens') {
        for (const [token, t] of tokens) {
            if (!body.deviceId || t.deviceId === body.deviceId) {
                tokens.delete(token);
            }
        }
        return [200, { ok: true }];
    }
    return [404, { ok: false, error: 'Unknown control route' }];
}

function handler(req, res) {
    let raw = '';
    req.setEncoding('utf8');
    req.on('data', chunk => raw += chunk);
    req.on('end', () => {
        let body = {};
        let result;
        try {
            body = raw.length ? JSON.parse(raw) : {};
        } catch (e) {
            result = [400, { status: 400, error: 'Body is not JSON' }];
        }
        const url = req.url.split('?')[0];
        let m;
        if (result) {
            // bad JSON
        } else if (req.method === 'POST' && (m = /^\/api\/mobile\/([A-Za-z]+)$/.exec(url))) {
            result = mobile(m[1], body, req);
        } else if (req.method === 'POST' && url === '/covid/cc') {
            result = covid(body);
        } else if ((m = /^\/control\/([A-Za-z]+)$/.exec(url))) {
            result = control(req, m[1], body);
        } else {
            result = [404, { status: 404, error: 'Not found' }];
        }
        log('HTTP', req.method, url, 'tenant-id=' + (req.headers['tenant-id'] || ''), short(body), '->', result[0], url === '/control/state' ? '' : short(result[1]));
        reply(res, result[0], result[1]);
    });
}

const server = http.createServer(handler);
const io = new Server(server, { path: '/api/androidSocket/' });

io.on('connection', (socket) => {
    const auth = socket.handshake.auth || {};
    const company = data.companies[auth.tenant];
    const device = data.devices[auth.deviceId];
    let error = null;
    if (!company) {
        error = 'wrong.company.key';
    } else if (company.securityKey !== auth.securityKey) {
        error = 'wrong.security.key';
    } else if (!device || String(device.companyId) !== String(auth.tenant)) {
        error = 'wrong.device.key';
    }
    log('SOCKET connect', short(auth), '->', error || 'success');
    if (error) {
        socket.emit('error', { message: error });
        return;
    }
    const deviceId = auth.deviceId;
    sockets.set(deviceId, socket);
    socket.on('disconnect', (reason) => {
        log('SOCKET disconnect', deviceId, reason);
        if (sockets.get(deviceId) === socket) {
            sockets.delete(deviceId);
        }
    });
    // ("getUserData", 1, {lastUpdateTime, currentTime} in ms, ack): users changed in (last, current]
    socket.on('getUserData', (...args) => {
        const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
        const q = args[1] || {};
        const from = Number(q.lastUpdateTime) || 0;
        const to = Number(q.currentTime) || Date.now();
        const users = companyUsers(auth.tenant).filter(u => u.updateTime > from && u.updateTime <= to);
        log('SOCKET getUserData', deviceId, short(q), '->', users.length, 'users');
        if (ack) {
            ack({ data: users });
        }
    });
    socket.emit('success');
});

server.listen(PORT, () => log('HTTP and Socket.IO on port', PORT));

if (COVID_PORT) {
    const tls = { key: fs.readFileSync(path.join(__dirname, 'gateway-key.pem')), cert: fs.readFileSync(path.join(__dirname, 'gateway-cert.pem')) };
    https.createServer(tls, handler).listen(COVID_PORT, () => log('COVID gateway (https) on port', COVID_PORT));
}

const smtp = new SMTPServer({
    authOptional: true,
    allowInsecureAuth: true,
    disabledCommands: ['STARTTLS'],
    onAuth(auth, session, callback) {
        callback(null, { user: auth.username });
    },
    onData(stream, session, callback) {
        let text = '';
        stream.setEncoding('utf8');
        stream.on('data', chunk => text += chunk);
        stream.on('end', () => {
            const subject = (/^Subject: (.*)$/mi.exec(text) || [])[1] || '';
            const mail = {
                user: session.user || null,
                from: session.envelope.mailFrom ? session.envelope.mailFrom.address : null,
                to: session.envelope.rcptTo.map(r => r.address),
                subject,
                data: text,
                receivedAt: Date.now()
            };
            mails.push(mail);
            if (mails.length > 20) {
                mails.shift();
            }
            log('SMTP mail from', mail.from, 'to', mail.to.join(','), 'subject', JSON.stringify(subject), text.length, 'bytes');
            callback();
        });
    }
});
smtp.listen(SMTP_PORT, () => log('SMTP on port', SMTP_PORT));
