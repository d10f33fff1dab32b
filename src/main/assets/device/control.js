/*
 * Device control page. DeviceControlActivity and DemoModeControlActivity load it as
 *   index.html#/Device_Manager/<Air_conditioner_view|Dehumidifier_view|Refrigerator_view>
 *     ?from=android&language=..&equipmentType=..&deviceName=..[&pageType=demoMode]
 * and talk to it through the bridge object `app`; the activities answer by calling the global
 * callbacks defined at the end of this file.
 *
 * Device config (argument of deviceConfigCallback, from DeviceBean.getConfigControl()): a JSON object
 * keyed by function name, in the form the scene screens read it:
 *   { "<function>": { "property": "<cloud property>",
 *       "options": [{"name": "auto", "value": 0}, ...]          -> choice; two options open/close (on/off) -> switch
 *       "attributes": {"value_0": {name, value}, "value_1": ..}  -> choice
 *       "extraInfo": {"centigradeMin", "centigradeMax", "fahrenheitMin", "fahrenheitMax"} -> temperature setting
 *                 or {"humidityMin", "humidityMax"} -> humidity setting (step 5)
 *                 or {"min", "max", "step"}         -> other setting
 *       "readonly": true, or none of the above      -> a reading, shown for temperatures and humidity only
 *       "name": "<label>" (optional) }, ... }
 * A plain list [{property, name, type: "switch"|"enum"|"range"|"reading", options, min, max, step}] is read too.
 * The device keeps temperatures in °C, or in °F while its "temperature_measure" option is "fahrenheit...";
 * the page shows them in °F when temperatureModeCallback gives 1, else in °C.
 * Warning config (PEConfigCallback, from getConfigWarning()): {"warnings": [{"property", "value", "name", "text"}]};
 * a warning's text (else its name) shows while the property holds its value (1 when none is given).
 */
(function () {
    'use strict';
    var S = {
        view: 'Air_conditioner_view', q: {}, controls: [], configured: false, props: {}, pending: {}, sent: null,
        unit: 0, online: true, warnings: [], timer: null, tzSame: true, tz: null, sheet: false
    };
    var flushTimer = null, toastTimer = null;
    var $ = function (id) { return document.getElementById(id); };

    var TITLES = { Air_conditioner_view: 'Air conditioner', Dehumidifier_view: 'Dehumidifier', Refrigerator_view: 'Refrigerator' };
    var LABELS = {
        power: 'Power', power_on_off: 'Power', mode: 'Mode', wind_speed: 'Fan speed', set_temperature: 'Set temperature',
        set_humidity: 'Target humidity', temp_in: 'Indoor', humidity: 'Humidity', fridge_temperature: 'Fridge',
        freezer_temperature: 'Freezer', variable_temperature: 'Variable zone'
    };
    var NAMES = {
        auto: 'Auto', wind: 'Fan', heating: 'Heat', refrigeration: 'Cool', dehumidify: 'Dry', rapid: 'Rapid',
        automaticity: 'Smart', standard: 'Standard', superLow: 'Super low', low: 'Low', middleLow: 'Medium low',
        middle: 'Medium', middleHigh: 'Medium high', high: 'High', superHigh: 'Super high', mute: 'Quiet',
        drinks: 'Drinks', open: 'On', close: 'Off', on: 'On', off: 'Off', centigrade: '°C', fahrenheit: '°F', fahrenheit_degree: '°F'
    };

    function words(s) {
        s = String(s).replace(/^[tf]_/, '').replace(/([a-z])([A-Z])/g, '$1 $2').replace(/_/g, ' ');
        return s.charAt(0).toUpperCase() + s.slice(1).toLowerCase();
    }
    function esc(s) {
        return String(s).replace(/[&<>"]/g, function (c) { return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]; });
    }
    function num(v) { return v === undefined || v === null || v === '' || isNaN(Number(v)) ? null : Number(v); }
    function parse(v) {
        if (typeof v !== 'string') return v;
        try { return JSON.parse(v); } catch (e) { return null; }
    }

    /* Calls app.<name>(args…) when the bridge has it; the receiver must stay `app`. */
    function call(name, a, b) {
        var app = window.app;
        if (!app || typeof app[name] !== 'function') return false;
        try {
            if (arguments.length === 1) app[name]();
            else if (arguments.length === 2) app[name](a);
            else app[name](a, b);
            return true;
        } catch (e) {
            console.log('app.' + name + ': ' + e);
            return false;
        }
    }
    function has(name) { return !!window.app && typeof window.app[name] === 'function'; }

    function parseRoute() {
        var h = location.hash.replace(/^#/, ''), i = h.indexOf('?'), q = {};
        (i < 0 ? '' : h.slice(i + 1)).split('&').forEach(function (kv) {
            if (!kv) return;
            var j = kv.indexOf('='), k = j < 0 ? kv : kv.slice(0, j), v = j < 0 ? '' : kv.slice(j + 1);
            try { v = decodeURIComponent(v.replace(/\+/g, ' ')); } catch (e) { /* keep as given */ }
            q[k] = v;
        });
        S.view = (i < 0 ? h : h.slice(0, i)).split('/').pop() || S.view;
        S.q = q;
    }

    /* ---- config ---- */
    function normalize(cfg) {
        cfg = parse(cfg);
        if (!cfg || typeof cfg !== 'object') return [];
        var list = Array.isArray(cfg) ? cfg : Array.isArray(cfg.controls) ? cfg.controls : Object.keys(cfg).map(function (k) {
            var c = cfg[k];
            if (!c || typeof c !== 'object' || Array.isArray(c)) return null;
            var o = { key: k };
            Object.keys(c).forEach(function (f) { o[f] = c[f]; });
            return o;
        });
        var used = {};
        var out = list.filter(function (c) {
            // one control per property: "power" and "power_on_off" may both name it
            if (!c || !c.property || used[c.property]) return false;
            return (used[c.property] = true);
        }).map(function (c) {
            var key = c.key || c.property, x = c.extraInfo || {}, opts = c.options;
            if (!opts && c.attributes) opts = Object.keys(c.attributes).sort().map(function (k) { return c.attributes[k]; });
            var t = {
                key: key, property: c.property, options: opts || [], step: num(c.step) || num(x.step) || 1, suffix: '',
                name: typeof c.name === 'string' ? c.name : LABELS[key] || words(key),
                temp: /temp/i.test(key) && key !== 'temperature_measure'
            };
            if (x.centigradeMin != null || x.fahrenheitMin != null) {
                t.type = 'range'; t.temp = true;
                t.c = [num(x.centigradeMin), num(x.centigradeMax)]; t.f = [num(x.fahrenheitMin), num(x.fahrenheitMax)];
            } else if (x.humidityMin != null) {
                t.type = 'range'; t.min = num(x.humidityMin); t.max = num(x.humidityMax); t.step = num(x.step) || 5;
            } else if (num(c.min) != null || num(x.min) != null) {
                t.type = 'range';
                t.min = num(c.min) != null ? num(c.min) : num(x.min);
                t.max = num(c.max) != null ? num(c.max) : num(x.max);
            } else if (t.options.length) {
                var n = t.options.map(function (o) { return String(o.name); });
                t.type = n.length === 2 && (n.indexOf('open') >= 0 || n.indexOf('on') >= 0) ? 'switch' : 'enum';
            } else {
                t.type = t.temp || /humid/i.test(key) ? 'reading' : 'data'; // data (outlook, alarms) is not shown
            }
            if (c.readonly) t.type = 'reading';
            if (key === 'temperature_measure') t.type = 'unit'; // read for the unit only, not shown
            if (c.type === 'switch' || c.type === 'enum' || c.type === 'range' || c.type === 'reading') t.type = c.type;
            if (/humid/i.test(key)) t.suffix = '%';
            if (t.type === 'switch') {
                var on = t.options.filter(function (o) { return o.name === 'open' || o.name === 'on'; })[0];
                var off = t.options.filter(function (o) { return o !== on; })[0];
                t.on = on ? num(on.value) : 1; t.off = off ? num(off.value) : 0;
            }
            return t;
        });
        // Power first, then readings, settings, choices and other switches.
        var rank = function (c) { return /power/i.test(c.key) && c.type === 'switch' ? 0 : { reading: 1, range: 2, enum: 3 }[c.type] || 4; };
        return out.map(function (c, i) { return [rank(c), i, c]; })
            .sort(function (a, b) { return a[0] - b[0] || a[1] - b[1]; }).map(function (a) { return a[2]; });
    }

    function value(p) {
        if (p in S.pending) return S.pending[p];
        if (S.sent && p in S.sent) return S.sent[p];
        return S.props[p];
    }
    function optionOf(c, v) {
        return c.options.filter(function (o) { return num(o.value) === num(v) || String(o.value) === String(v); })[0];
    }
    function power() { return S.controls.filter(function (c) { return c.type === 'switch' && /power/i.test(c.key); })[0]; }
    function isOn(c) { return num(value(c.property)) === c.on; }

    /* ---- temperature units ---- */
    function deviceInF() {
        var m = S.controls.filter(function (c) { return c.key === 'temperature_measure'; })[0];
        var o = m && optionOf(m, value(m.property));
        return !!o && /^fahrenheit/.test(o.name);
    }
    function shown(c, v) {
        v = num(v);
        if (v === null) return '--';
        if (c.temp) {
            var f = deviceInF(), wantF = S.unit === 1;
            if (f !== wantF) v = wantF ? v * 9 / 5 + 32 : (v - 32) * 5 / 9;
            return Math.round(v) + (wantF ? '°F' : '°C');
        }
        return (Math.round(v * 10) / 10) + c.suffix;
    }
    /* Bounds in the device's own unit: settings step in that unit, so every press changes the value. */
    function bounds(c) {
        if (!c.temp) return [c.min != null ? c.min : 0, c.max != null ? c.max : 100];
        var f = deviceInF(), b = f ? c.f : c.c;
        if (b && b[0] != null && b[1] != null) return b;
        if (c.min != null && c.max != null) return f ? [Math.round(c.min * 9 / 5 + 32), Math.round(c.max * 9 / 5 + 32)] : [c.min, c.max];
        return f ? [61, 90] : [16, 32];
    }

    /* ---- sending ---- */
    function queue(prop, v) {
        S.pending[prop] = Math.round(v);
        render();
        clearTimeout(flushTimer);
        flushTimer = setTimeout(flush, 400);
    }
    function flush() {
        var keys = Object.keys(S.pending);
        if (!keys.length) return;
        if (S.sent) { flushTimer = setTimeout(flush, 400); return; } // one request at a time
        S.sent = S.pending; S.pending = {};
        var ok = keys.length === 1 ? call('getCmd', keys[0], S.sent[keys[0]]) : call('getCmds', JSON.stringify(S.sent));
        if (!ok) { S.sent = null; toast('Not connected to the app'); render(); return; }
        // Without a network the activity answers nothing: give the request up after a while.
        var sent = S.sent;
        setTimeout(function () { if (S.sent === sent) { S.sent = null; toast('No answer from the device'); render(); } }, 10000);
    }

    /* ---- drawing ---- */
    function disabled(c) {
        if (!S.online) return true;
        var p = power();
        return !!p && c !== p && !isOn(p);
    }
    function controlHtml(c) {
        var v = value(c.property), dis = disabled(c) ? ' disabled' : '', d = ' data-p="' + esc(c.property) + '"';
        if (c.type === 'switch') {
            var on = isOn(c);
            return '<div class="row"><span class="label">' + esc(c.name) + '</span><button class="toggle' + (on ? ' on' : '') + '"' + d +
                ' data-v="' + (on ? c.off : c.on) + '"' + dis + '>' + (on ? 'On' : 'Off') + '</button></div>';
        }
        if (c.type === 'enum') {
            return '<div class="block"><span class="label">' + esc(c.name) + '</span><div class="seg">' + c.options.map(function (o) {
                var sel = optionOf(c, v) === o;
                return '<button class="' + (sel ? 'sel' : '') + '"' + d + ' data-v="' + esc(o.value) + '"' + dis + '>' +
                    esc(NAMES[o.name] || words(o.name)) + '</button>';
            }).join('') + '</div></div>';
        }
        if (c.type === 'range') {
            var b = bounds(c), n = num(v);
            var dn = n === null ? b[0] : Math.max(b[0], n - c.step), up = n === null ? b[0] : Math.min(b[1], n + c.step);
            return '<div class="dial"><span class="label">' + esc(c.name) + '</span><div class="big">' + shown(c, v) + '</div>' +
                '<div class="pm"><button class="step"' + d + ' data-v="' + dn + '"' + (n !== null && n <= b[0] ? ' disabled' : dis) + '>&minus;</button>' +
                '<button class="step"' + d + ' data-v="' + up + '"' + (n !== null && n >= b[1] ? ' disabled' : dis) + '>+</button></div></div>';
        }
        return '<div class="chip"><span class="label">' + esc(c.name) + '</span><b>' + shown(c, v) + '</b></div>';
    }
    function render() {
        var q = S.q;
        $('name').textContent = q.deviceName || TITLES[S.view] || 'Device';
        $('sub').textContent = [TITLES[S.view], q.equipmentType, q.pageType === 'demoMode' ? 'Demo' : ''].filter(Boolean).join(' · ');
        var warn = S.warnings.filter(function (w) { return String(value(w.property)) === String(w.value); }).map(function (w) { return w.name; });
        var banner = (S.online ? [] : ['The network is not available']).concat(warn).join(' · ');
        $('banner').hidden = !banner;
        $('banner').textContent = banner;
        var box = $('controls');
        if (!S.controls.length) {
            box.innerHTML = '<p class="empty">' + (S.configured ? 'No controls for this model' : 'Loading…') + '</p><section class="chips">' +
                Object.keys(S.props).map(function (k) { return '<div class="chip"><span class="label">' + esc(k) + '</span><b>' + esc(S.props[k]) + '</b></div>'; }).join('') + '</section>';
        } else {
            var group = function (type) { return S.controls.filter(function (c) { return c.type === type; }); };
            var p = power(), chips = group('reading'), dials = group('range');
            box.innerHTML = (p ? '<section class="card">' + controlHtml(p) + '</section>' : '') +
                (chips.length ? '<section class="chips">' + chips.map(controlHtml).join('') + '</section>' : '') +
                (dials.length ? '<section class="dials n' + Math.min(dials.length, 2) + '">' + dials.map(controlHtml).join('') + '</section>' : '') +
                '<section class="card">' + S.controls.filter(function (c) { return c !== p && (c.type === 'enum' || c.type === 'switch'); })
                    .map(controlHtml).join('') + '</section>';
        }
        renderTimer();
    }

    /* ---- drinks timer (refrigerator, when the bridge has it) ---- */
    function offsetHours(s) {
        var m = /([+-])(\d{1,2})(?::?(\d{2}))?/.exec(s || '');
        return m ? (m[1] === '-' ? -1 : 1) * (Number(m[2]) + (Number(m[3]) || 0) / 60) : 0;
    }
    function deviceNow() {
        var diff = S.tz ? offsetHours(S.tz.device) - offsetHours(S.tz.phone) : 0;
        return new Date(Date.now() + diff * 3600000);
    }
    function pad(n) { return (n < 10 ? '0' : '') + n; }
    /* "2024-3-5", "9:5" -> "2024-03-05 09:05" */
    function when(d, t) {
        var p = function (s, sep) { return String(s || '').split(sep).map(function (x) { return /^\d$/.test(x) ? '0' + x : x; }).join(sep); };
        return (p(d, '-') + ' ' + p(t, ':').slice(0, 5)).trim();
    }
    function renderTimer() {
        var box = $('timer');
        box.hidden = !(S.view === 'Refrigerator_view' && has('startUpDrinks'));
        if (box.hidden) return;
        var t = S.timer, html = '<div class="row"><span class="label">Drinks timer</span>';
        if (t) {
            var mins = t.workTime || t.duration || '';
            html += '<button class="link" data-act="cancel">Cancel</button></div><p class="note">' +
                (t.status === '2' ? 'Started ' : 'Starts ') + esc(when(t.startDate, t.startTime)) +
                (mins ? ', for ' + esc(mins) + ' min' : '') + '</p>';
        } else {
            html += '<button class="link" data-act="open"' + (S.online ? '' : ' disabled') + '>Set</button></div><p class="note">No timer set</p>';
        }
        if (!S.tzSame) html += '<p class="note">Times are the device\'s own' + (S.tz ? ' (GMT' + esc(S.tz.device) + ', phone GMT' + esc(S.tz.phone) + ')' : '') + '</p>';
        box.innerHTML = html;
        var sh = $('sheet');
        sh.hidden = !S.sheet;
        if (S.sheet && !sh.firstChild) {
            var n = deviceNow(), later = new Date(n.getTime() + 10 * 60000);
            sh.innerHTML = '<div class="panel"><h2>Drinks timer</h2>' +
                '<label>Start (device time)<input id="t-start" type="time" value="' + pad(later.getHours()) + ':' + pad(later.getMinutes()) + '"></label>' +
                '<label>Duration<select id="t-len">' + [30, 60, 90, 120].map(function (m) { return '<option value="' + m + '">' + m + ' min</option>'; }).join('') +
                '</select></label><div class="pm"><button class="link" data-act="close">Cancel</button>' +
                '<button class="primary" data-act="start">Start</button></div></div>';
        }
        if (!S.sheet) sh.innerHTML = '';
    }
    function startTimer() {
        var hm = ($('t-start').value || '').split(':'), now = deviceNow();
        var at = new Date(now.getFullYear(), now.getMonth(), now.getDate(), Number(hm[0]) || 0, Number(hm[1]) || 0);
        if (at <= now) at = new Date(at.getTime() + 86400000);
        var arg = {
            workTime: String($('t-len').value), year: at.getFullYear(), month: at.getMonth() + 1, day: at.getDate(),
            hour: at.getHours(), minute: at.getMinutes()
        };
        if (!call('startUpDrinks', JSON.stringify(arg))) toast('Not connected to the app');
        S.sheet = false;
        render();
    }

    function toast(text) {
        var t = $('toast');
        t.textContent = text;
        t.hidden = false;
        clearTimeout(toastTimer);
        toastTimer = setTimeout(function () { t.hidden = true; }, 2000);
    }

    document.addEventListener('click', function (e) {
        var b = e.target.closest('button');
        if (!b || b.disabled) return;
        if (b.id === 'back') { if (!call('goBack')) history.back(); return; }
        var act = b.getAttribute('data-act');
        if (act === 'open') { S.sheet = true; render(); }
        else if (act === 'close') { S.sheet = false; render(); }
        else if (act === 'start') startTimer();
        else if (act === 'cancel') { if (!call('cancelTiming')) toast('Not connected to the app'); }
        else if (b.hasAttribute('data-p')) queue(b.getAttribute('data-p'), Number(b.getAttribute('data-v')));
    });
    $('sheet').addEventListener('click', function (e) { if (e.target === this) { S.sheet = false; render(); } });

    /* ---- callbacks the activities call ---- */
    function merge(props) {
        props = parse(props);
        if (props && typeof props === 'object') Object.keys(props).forEach(function (k) { S.props[k] = props[k]; });
        render();
    }
    var cb = {
        deviceConfigCallback: function (cfg) { S.configured = true; S.controls = normalize(cfg); render(); },
        PEConfigCallback: function (cfg) {
            cfg = parse(cfg) || [];
            var list = Array.isArray(cfg) ? cfg : Array.isArray(cfg.warnings) ? cfg.warnings : Object.keys(cfg).map(function (k) {
                var w = cfg[k];
                return w && typeof w === 'object' ? { property: w.property || k, name: w.name || words(k), value: w.value } : null;
            });
            S.warnings = list.filter(function (w) { return w && w.property; }).map(function (w) {
                return { property: w.property, name: w.text || (w.name ? words(w.name) : words(w.property)), value: w.value == null ? 1 : w.value };
            });
            render();
        },
        sendPropListCallback: merge,
        deviceListenerCallback: merge,
        sendFailureListCallback: function () { toast('Could not read the device'); },
        sendSuccessCallback: function () {
            if (S.sent) Object.keys(S.sent).forEach(function (k) { S.props[k] = S.sent[k]; });
            S.sent = null;
            render();
        },
        sendFailureCallback: function () { S.sent = null; toast('Sending failed'); render(); },
        netStatusCallback: function (s) { s = parse(s); S.online = !s || s.connect !== false; render(); },
        temperatureModeCallback: function (m) { S.unit = Number(m) === 1 ? 1 : 0; render(); },
        timeZoneCallback: function (s) { s = parse(s); S.tzSame = !s || String(s.timeZone) !== '0'; render(); },
        timeZoneOffsetCallback: function (s) { s = parse(s); if (s) S.tz = { phone: s.phone || '', device: s.device || '' }; render(); },
        drinksTimerCallback: function (r) {
            r = parse(r);
            var t = r && parse(r.timer);
            S.timer = t && typeof t === 'object' && t.status !== '0' ? t : null;
            render();
        },
        startUpDrinksSuccessCallback: function () { toast('Timer set'); call('getDrinksTimer'); },
        startUpDrinksFailureCallback: function () { toast('Could not set the timer'); },
        cancelTimingSuccessCallback: function () { S.timer = null; toast('Timer cancelled'); render(); },
        cancelTimingFailureCallback: function () { toast('Could not cancel the timer'); },
        /* Back at the root of the page: close the open dialog, else leave. */
        closeDialogCallback: function () {
            if (S.sheet) { S.sheet = false; render(); } else call('goBack');
        }
    };
    Object.keys(cb).forEach(function (k) { window[k] = cb[k]; });

    parseRoute();
    render();
    call('getNetStatus');
    call('getTemperatureMode');
    call('getDeviceConfig');
    call('getPEConfig');
    call('getInitialPropList');
    if (S.view === 'Refrigerator_view' && has('getDrinksTimer')) {
        call('getTimeZone');
        call('getTimeZoneOffset');
        call('getDrinksTimer');
    }
})();
