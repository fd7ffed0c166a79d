var $plugins =
[
{"name":"TitleText","status":true,"description":"Title screen text","parameters":{"Start Text":"Press \\C[3]Start\\C[0] to play"}}
];
