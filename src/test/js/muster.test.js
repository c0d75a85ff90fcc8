// Runs the page's inline script against a stand-in canvas that records each drawing call.
const { test } = require('node:test');
const assert = require('node:assert');
const vm = require('node:vm');
const html = require('node:fs').readFileSync(__dirname + '/../../main/assets/muster.html', 'utf8');

const calls = [];
const ctx = new Proxy({}, { get: (t, op) => op in t ? t[op] : (...a) => calls.push({ op, a, fill: t.fillStyle, stroke: t.strokeStyle }) });
const page = vm.createContext({ window: { innerWidth: 600 }, document: { getElementById: () => ({ getContext: () => ctx }) } });
vm.runInContext(html.match(/<script>([\s\S]*)<\/script>/)[1], page);

function draw(op, s) {
    s = Object.assign({ object: true, flipped: true, diagonal: false, circle: false, checkboard: false, count: 1, grid: 6 }, s);
    calls.length = 0;
    vm.runInContext(`set_draw_object( ${s.object}); set_draw_flipped_object( ${s.flipped} ); set_draw_diagonal( ${s.diagonal});
        set_draw_circle(${s.circle}); set_draw_checkboard(${s.checkboard}); set_object_count(${s.count}); set_grid_size(${s.grid}); draw();`, page);
    return calls.filter(c => c.op === op);
}

test('grid size and object count', () => {
    assert.deepStrictEqual(draw('fillRect', {})[0].a, [0, 0, 600, 600]);
    const arcs = draw('arc', {});
    assert.deepStrictEqual([arcs.length, arcs[0].a, arcs[1].a], [36, [0, 0, 100, 0, Math.PI / 2], [200, 0, 100, Math.PI / 2, Math.PI]]);
    const discs = draw('arc', { count: 3, grid: 2 }).map(c => [c.a[0], c.a[2], c.fill]);
    assert.deepStrictEqual(discs.slice(0, 4), [[0, 300, 'black'], [0, 200, 'white'], [0, 100, 'black'], [600, 300, 'black']]);
    assert.strictEqual(discs.length, 12);
});

test('each switch on and off', () => {
    const quarters = (s) => draw('arc', s).map(c => c.a[3] === 0 ? 'o' : 'f').join('');
    assert.deepStrictEqual([quarters({ object: false }), quarters({ flipped: false })], ['f'.repeat(18), 'o'.repeat(18)]);
    assert.strictEqual(draw('lineTo', {}).length, 0);
    const lines = draw('lineTo', { diagonal: true });
    assert.deepStrictEqual([lines.length, lines[7].a], [36, [200, 200]]);
    const circles = (s) => draw('arc', s).filter(c => c.a[4] === 2 * Math.PI);
    assert.strictEqual(circles({}).length, 0);
    assert.deepStrictEqual([circles({ circle: true }).length, circles({ circle: true })[0].a], [36, [50, 50, 50, 0, 2 * Math.PI]]);
    const black = (s) => draw('fillRect', s).filter(c => c.fill === 'black');
    assert.strictEqual(black({}).length, 0);
    assert.deepStrictEqual([black({ checkboard: true }).length, black({ checkboard: true })[0].a], [18, [100, 0, 100, 100]]);
    assert.strictEqual(draw('arc', { checkboard: true })[1].fill, 'white');
    assert.strictEqual(draw('stroke', { checkboard: true, diagonal: true })[1].stroke, 'white');
});
