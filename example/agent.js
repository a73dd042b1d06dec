insight.on('enter', function(ctx, frame) {
    print(`enter ${ctx.name} at line ${ctx.line}, variables: ${Object.keys(frame).join(', ')}`);
}, { roots: true });
