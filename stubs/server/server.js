// Stand-in for the app's backend server (not available): REST + socket.io, data in memory, seeded from seed.json.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const { sliders, hobbies, gifts, packages } = seed;
const hex = (n) => crypto.randomBytes(n).toString('hex');
const digits = (s) => String(s || '').replace(/\D/g, '').slice(-10);
const toDate = (v) => (v == null ? null : new Date(v));
const hobbyOf = (h) => hobbies.find((x) => x._id === (h && h._id ? h._id : h)) || h;

function newUser(fields) {
    return {
        _id: hex(12), name: null, sur_name: null, phone: null, email: null, password: null, googleToken: null,
        token: null, coins: 0, birthday: null, gender: null, pp: null, desc: null, title: null, audio_note: null,
        images: [], hobbies: [], blockedUsers: [], online: false, ...fields,
    };
}

const users = seed.users.map((u) => newUser({ ...u, birthday: toDate(u.birthday), hobbies: (u.hobbies || []).map(hobbyOf) }));
const conversations = new Map(); // "idA:idB" (sorted) -> {_id, user1, user2, messages, unread: {id: n}, lastMessage}
const messages = new Map(); // message id -> {msg, conv}
const files = new Map(); // upload name -> {type, data}
const codes = new Map(); // phone digits -> last code sent
const sockets = new Map(); // user id -> Set of sockets

const byId = (id) => users.find((u) => u._id === id);

function age(birthday) {
    if (!birthday) return null;
    const now = new Date();
    let a = now.getFullYear() - birthday.getFullYear();
    if (now.getMonth() < birthday.getMonth() || (now.getMonth() === birthday.getMonth() && now.getDate() < birthday.getDate())) a--;
    return a;
}

// A person as others see them: no password, token or coins.
function profile(u) {
    return {
        _id: u._id, name: u.name, sur_name: u.sur_name, birthday: u.birthday, gender: u.gender, pp: u.pp, desc: u.desc,
        title: u.title, images: u.images, hobbies: u.hobbies, blockedUsers: u.blockedUsers, age: age(u.birthday),
        online: u.online, audio_note: u.audio_note,
    };
}

// The signed-in user. The password itself is never sent: "********" when one is set, null for Google-only users
// (the edit screen shows its password fields only when User.current.password != null).
function userJson(u) {
    return { ...profile(u), password: u.password ? '********' : null, token: u.token, coins: u.coins, googleToken: u.googleToken };
}

function messageJson(m) {
    const receiver = byId(m.receiver);
    return {
        _id: m._id, sender: profile(byId(m.sender)), receiver: m.receiver, message: m.message, image: m.image, gift: m.gift,
        deleted: m.deleted, bloked: !!receiver && receiver.blockedUsers.includes(m.sender), systemMessage: m.systemMessage,
        coinMessage: m.coinMessage, sendedCoin: m.sendedCoin, createdAt: m.createdAt,
    };
}

function dialogJson(c, me) {
    return {
        _id: c._id, user1: profile(byId(c.user1)), user2: profile(byId(c.user2)),
        lastMessage: c.lastMessage && messageJson(c.lastMessage), unreadCount: c.unread[me._id] || 0,
    };
}

const key = (a, b) => [a, b].sort().join(':');

function addMessage(conv, fields) {
    const m = {
        _id: hex(12), message: null, image: null, gift: null, deleted: false, systemMessage: false, coinMessage: false,
        sendedCoin: 0, createdAt: new Date(), ...fields,
    };
    conv.messages.push(m);
    conv.lastMessage = m;
    messages.set(m._id, { msg: m, conv });
    return m;
}

// ---- REST ----

class HttpError extends Error {
    constructor(status, message) { super(message); this.status = status; }
}

function authUser(req) {
    const m = /^Bearer\s+(\S+)/.exec(req.headers.authorization || '');
    const u = m && users.find((x) => x.token === m[1]);
    if (!u) throw new HttpError(401, 'Oturum geçersiz');
    return u;
}

function signIn(u) {
    u.token = u.token || hex(16);
    return userJson(u);
}

// Small multipart/form-data parser: text fields as strings, file fields as {filename, type, data}.
function multipart(buf, contentType) {
    const m = /boundary=(?:"([^"]+)"|([^;\s]+))/.exec(contentType || '');
    if (!m) throw new HttpError(400, 'Geçersiz form');
    const boundary = '--' + (m[1] || m[2]);
    const out = {};
    let i = buf.indexOf(boundary);
    while (i >= 0) {
        const next = buf.indexOf(boundary, i + boundary.length);
        if (next < 0) break;
        const part = buf.subarray(i + boundary.length + 2, next - 2);
        const h = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, h).toString();
        const name = (/[; ]name="([^"]*)"/.exec(head) || [])[1];
        const filename = (/filename="([^"]*)"/.exec(head) || [])[1];
        const data = part.subarray(h + 4);
        if (name) out[name] = filename === undefined ? data.toString() : { filename, type: (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1], data };
        i = next;
    }
    return out;
}

const routes = {
    'POST users/login': (req, b) => {
        const id = String(b.email || '').trim().toLowerCase();
        const u = users.find((x) => x.password && x.password === b.password &&
            ((x.email && x.email.toLowerCase() === id) || (digits(id) && x.phone === digits(id))));
        if (!u) throw new HttpError(401, 'Telefon, e-posta veya şifre hatalı');
        return signIn(u);
    },
    // Sign-in stand-in: trusts the Google token it is given.
    'POST users/google-login': (req, b) => {
        if (!b.googleToken) throw new HttpError(401, 'Google girişi başarısız');
        let u = users.find((x) => x.googleToken === b.googleToken || (b.email && x.email === b.email));
        if (!u) {
            u = newUser({ email: b.email || null, name: b.name || null, sur_name: b.sur_name || null, pp: b.photo || null });
            users.push(u);
        }
        u.googleToken = b.googleToken;
        return signIn(u);
    },
    'POST users/register': (req, b) => {
        if (!digits(b.phone) || !b.password) throw new HttpError(400, 'Telefon ve şifre gerekli');
        if (users.some((x) => x.phone === digits(b.phone))) throw new HttpError(409, 'Bu telefon zaten kayıtlı');
        const u = newUser({ phone: digits(b.phone), password: b.password, name: b.name || null, birthday: toDate(b.birthday), gender: b.gender || null });
        users.push(u);
        return signIn(u);
    },
    'POST users/send-otp': (req, b) => {
        if (!digits(b.phone)) throw new HttpError(400, 'Telefon gerekli');
        const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
        codes.set(digits(b.phone), code);
        return { code };
    },
    'POST users/change-password': (req, b) => {
        const u = users.find((x) => x.phone && x.phone === digits(b.phone));
        if (!u || !b.code || codes.get(u.phone) !== String(b.code)) throw new HttpError(400, 'Kod hatalı');
        if (!b.password) throw new HttpError(400, 'Şifre gerekli');
        u.password = b.password;
        codes.delete(u.phone);
        return {};
    },
    'GET users/me': (req) => userJson(authUser(req)),
    'POST users/update-profile': (req, b) => {
        const u = authUser(req);
        for (const f of ['name', 'sur_name', 'gender', 'pp', 'desc', 'title', 'audio_note']) if (b[f] != null) u[f] = b[f];
        if (b.birthday != null) u.birthday = toDate(b.birthday);
        if (b.password && b.password !== '********') u.password = b.password;
        if (Array.isArray(b.hobbies)) u.hobbies = b.hobbies.map(hobbyOf);
        if (Array.isArray(b.blockedUsers)) u.blockedUsers = b.blockedUsers.slice();
        if (Array.isArray(b.images)) for (const img of b.images) if (img && !u.images.includes(img)) u.images.push(img);
        return userJson(u);
    },
    'GET users/profiles': (req) => {
        const me = authUser(req);
        return users.filter((x) => x !== me).map(profile);
    },
    'POST images/upload': (req, b, raw) => {
        const form = multipart(raw, req.headers['content-type']);
        if (!form.file || !form.file.data) throw new HttpError(400, 'Dosya yok');
        const folder = String(form.folder || 'file').replace(/[^\w-]/g, '');
        const name = `${folder}-${hex(8)}${path.extname(form.file.filename).replace(/[^\w.]/g, '')}`;
        files.set(name, { type: form.file.type || 'application/octet-stream', data: Buffer.from(form.file.data) });
        return { url: `http://${req.headers.host}/uploads/${name}` };
    },
    'GET sliders/list': () => sliders,
    'GET hobbies/list': () => hobbies,
    'GET gifts/list': () => gifts,
    'GET packages/list': () => packages,
    // Billing stand-in: there is no payment here, so every purchase answers unpaid.
    'POST packages/buy': (req, b) => {
        authUser(req);
        if (!packages.some((p) => p._id === b._id)) throw new HttpError(404, 'Paket bulunamadı');
        throw new HttpError(402, 'Ödeme alınamadı');
    },
    'GET messages/list': (req, b, raw, query) => {
        const me = authUser(req);
        const conv = conversations.get(key(me._id, query.get('user')));
        return conv ? conv.messages.map(messageJson) : [];
    },
    'GET messages/dialogs': (req) => {
        const me = authUser(req);
        return [...conversations.values()].filter((c) => c.user1 === me._id || c.user2 === me._id)
            .sort((a, c) => c.lastMessage.createdAt - a.lastMessage.createdAt).map((c) => dialogJson(c, me));
    },
    'POST messages/update': (req, b) => {
        const me = authUser(req);
        const found = messages.get(b._id);
        if (!found || (found.conv.user1 !== me._id && found.conv.user2 !== me._id)) throw new HttpError(404, 'Mesaj bulunamadı');
        const m = found.msg;
        const coins = Number(b.sendedCoin) || 0;
        if (coins > 0) {
            if (me.coins < coins) throw new HttpError(409, 'Yeterli jetonunuz yok');
            const other = byId(found.conv.user1 === me._id ? found.conv.user2 : found.conv.user1);
            me.coins -= coins;
            other.coins += coins;
            m.sendedCoin = coins;
        }
        if (typeof b.deleted === 'boolean') m.deleted = b.deleted;
        return messageJson(m);
    },
};

function send(res, status, body, type = 'application/json; charset=utf-8') {
    res.writeHead(status, { 'Content-Type': type });
    res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url, 'http://localhost');
        const p = url.pathname.replace(/^\/+|\/+$/g, '');
        try {
            if (req.method === 'GET' && p.startsWith('seed/')) {
                const f = path.join(__dirname, 'seed', path.basename(p));
                return fs.existsSync(f) ? send(res, 200, fs.readFileSync(f), 'image/png') : send(res, 404, { message: 'Dosya bulunamadı' });
            }
            if (req.method === 'GET' && p.startsWith('uploads/')) {
                const f = files.get(p.slice(8));
                return f ? send(res, 200, f.data, f.type) : send(res, 404, { message: 'Dosya bulunamadı' });
            }
            const handler = routes[`${req.method} ${p}`];
            if (!handler) return send(res, 404, { message: 'Bulunamadı' });
            const raw = Buffer.concat(chunks);
            let body = {};
            if (raw.length && /json/.test(req.headers['content-type'] || '')) {
                try { body = JSON.parse(raw.toString()) || {}; } catch (e) { throw new HttpError(400, 'Geçersiz JSON'); }
            }
            send(res, 200, handler(req, body, raw, url.searchParams));
        } catch (e) {
            send(res, e.status || 500, { message: e.message || 'Sunucu hatası' });
        }
    });
});

// ---- socket.io ----

const io = new Server(server);

function emitTo(userId, event, data) {
    for (const s of sockets.get(userId) || []) s.emit(event, data);
}

io.on('connection', (socket) => {
    let me = null;
    const refuse = () => socket.emit('dialog/new-message', {});

    socket.on('subscribe/connect', (b) => {
        const u = users.find((x) => x.token && x.token === (b && b.token));
        if (!u) return socket.emit('subscribe/callback', { ok: false });
        me = u;
        if (!sockets.has(u._id)) sockets.set(u._id, new Set());
        sockets.get(u._id).add(socket);
        u.online = true;
        socket.emit('subscribe/callback', { ok: true });
    });

    socket.on('dialog/new-message', (b) => {
        const receiver = b && byId(b.receiver);
        if (!me || !receiver || receiver === me) return refuse();
        let gift = null;
        if (b.gift) {
            gift = gifts.find((g) => g._id === b.gift);
            if (!gift || me.coins < gift.value) return refuse();
            me.coins -= gift.value;
        }
        const k = key(me._id, receiver._id);
        let conv = conversations.get(k);
        if (!conv) {
            conv = { _id: hex(12), user1: me._id, user2: receiver._id, messages: [], unread: {}, lastMessage: null };
            conversations.set(k, conv);
            addMessage(conv, {
                sender: me._id, receiver: receiver._id, coinMessage: true,
                message: 'Sohbeti başlatmak için jeton gönderebilirsin',
            });
        }
        const m = addMessage(conv, { sender: me._id, receiver: receiver._id, message: b.message || null, image: b.image || (gift && gift.image) || null, gift });
        conv.unread[receiver._id] = (conv.unread[receiver._id] || 0) + 1;
        const data = { data: messageJson(m) };
        emitTo(me._id, 'dialog/new-message', data);
        emitTo(receiver._id, 'dialog/new-message', data);
    });

    socket.on('dialog/read', (b) => {
        const conv = me && b && conversations.get(key(me._id, b.user));
        if (conv) conv.unread[me._id] = 0;
    });

    socket.on('dialog/online', (b) => {
        const u = b && byId(b._id);
        if (u) u.online = true;
    });

    socket.on('disconnect', () => {
        const set = me && sockets.get(me._id);
        if (!set) return;
        set.delete(socket);
        if (!set.size) me.online = false;
    });
});

// Port from the first argument or PORT (default 3300); 0 picks a free one. Loopback only.
const port = Number(process.argv[2] || process.env.PORT || 3300);
server.listen(port, '127.0.0.1', () => {
    // seed.json names its pictures by path (files in ./seed); they are handed out as full URLs on this address.
    const own = (p) => (p ? `http://127.0.0.1:${server.address().port}/${p}` : p);
    sliders.concat(gifts).forEach((x) => { x.image = own(x.image); });
    hobbies.forEach((h) => { h.icon = own(h.icon); });
    users.forEach((u) => { u.pp = own(u.pp); u.images = u.images.map(own); });
    console.log(`listening on http://127.0.0.1:${server.address().port}`);
});
